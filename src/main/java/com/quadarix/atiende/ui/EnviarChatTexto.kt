package com.quadarix.atiende.ui

import androidx.compose.runtime.MutableState
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Chat

/** Envía el texto del chat; si falla lo devuelve al campo. */
internal suspend fun AtiendeVM.enviarAlChat(
    c: Chat,
    texto: String,
    texto_: MutableState<String>,
    enviando_: MutableState<Boolean>,
) {
    val ok = enviarChat(c, texto)
    // On failure the text goes back into the field so it is not lost; the sending flag resets
    // either way.
    if (!ok) texto_.value = texto
    enviando_.value = false
}
