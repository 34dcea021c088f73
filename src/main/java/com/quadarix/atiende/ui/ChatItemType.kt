/*
 * Content-type lookup for chat rows that returns null for every index.
 */
package com.quadarix.atiende.ui

import com.quadarix.atiende.net.ChatMsg

internal class ChatItemType(
    private val items: List<ChatMsg>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
