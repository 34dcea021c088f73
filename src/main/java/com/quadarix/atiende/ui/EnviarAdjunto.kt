/*
 * Sends a single attachment to the chat as a message with empty text.
 */
package com.quadarix.atiende.ui

import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.net.Chat

internal suspend fun AtiendeVM.enviarAdjunto(c: Chat, a: Adjunto) {
    enviarChat(c, "", listOf(a))
}
