package com.quadarix.atiende.ui

// Lambda por defecto de items: siempre devuelve null.
object ChatsScreenNoKey : (Any?) -> Void? {

    /**
     * Void? allows null as the only possible result, for any input.
     */
    override fun invoke(p1: Any?): Void? = null
}
