package com.quadarix.atiende.ui

class ChatsScreenContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
        (Int) -> Any? {

        // Delegación a la lambda de contentType del call site.
        override fun invoke(index: Int): Any? {
            // Index must be below items.size, or this throws before contentType runs.
            val item = items[index]
            return contentType(item)
        }
    }
