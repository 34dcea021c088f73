/*
 * Zero-argument callable that passes the bound chat's id to the open callback.
 */
package com.quadarix.atiende.ui

import com.quadarix.atiende.net.Chat

internal class AbrirChat(
    private val abrir: (String) -> Unit,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() = abrir(chat.id)
}
