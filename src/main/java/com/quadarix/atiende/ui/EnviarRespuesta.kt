/*
 * Sends the typed reply with its attachments through vm.responder, clears the text and attachments
 * only when the call reports success, and always resets enviando afterwards.
 */
package com.quadarix.atiende.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.net.Ticket

suspend fun enviarRespuesta(
    vm: AtiendeVM, t: Ticket, adjuntos: SnapshotStateList<Adjunto>,
    nota: MutableState<Boolean>, texto: MutableState<String>, enviando: MutableState<Boolean>
) {
    // The reply goes out as a note when either the nota toggle is set or the ticket's soloNota is
    // true; surrounding whitespace is trimmed from the text.
    val ok = vm.responder(t.num, nota.value || t.soloNota, texto.value.trim(), adjuntos.toList())
    if (ok) { texto.value = ""; adjuntos.clear() }
    enviando.value = false
}
