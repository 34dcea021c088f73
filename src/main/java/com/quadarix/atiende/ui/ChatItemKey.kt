/*
 * Maps a list row index to a key built from that index and its message.
 */
package com.quadarix.atiende.ui

import com.quadarix.atiende.net.ChatMsg

internal class ChatItemKey(
    private val key: (Int, ChatMsg) -> Any,
    private val items: List<ChatMsg>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
