package com.quadarix.atiende.ui

/** Content type del item en la posición [i], calculado con [contentType] sobre [items]. */
internal class ItemContentTypeAt(private val contentType: (com.quadarix.atiende.net.Tarea) -> Any?, private val items: List<com.quadarix.atiende.net.Tarea>) : (Int) -> Any? {
    /**
     * i must be a valid index into items; null results are allowed.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
