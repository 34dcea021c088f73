package com.quadarix.atiende.ui

class ChatsScreenKeyOf(private val key: (Any?) -> Any?, private val items: List<Any?>) :
        (Int) -> Any? {

        // Delegación a la lambda de key del call site.
        override fun invoke(index: Int): Any? {
            // An index outside items throws here, before key is ever called.
            val item = items[index]
            return key(item)
        }
    }
