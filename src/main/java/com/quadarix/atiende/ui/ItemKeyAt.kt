package com.quadarix.atiende.ui

/** Key del item en la posición [i], calculada con [key] sobre [items]. */
internal class ItemKeyAt(private val key: (com.quadarix.atiende.net.Tarea) -> Any, private val items: List<com.quadarix.atiende.net.Tarea>) : (Int) -> Any {
    /**
     * i must be a valid index into items; otherwise this throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
