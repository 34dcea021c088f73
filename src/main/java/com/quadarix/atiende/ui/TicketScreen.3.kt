package com.quadarix.atiende.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.net.Ticket
import com.quadarix.atiende.ui.theme.mandarina
import kotlinx.coroutines.CoroutineScope

// Bloque de redacción del ticket: modo, respuestas rápidas, adjuntos, caja de texto y envío.
@Composable
private fun TicketContent(
    ticket: Ticket,
    vm: AtiendeVM,
    adjuntos: SnapshotStateList<Adjunto>,
    phoneMode: MutableState<Boolean>,
    noteText: MutableState<String>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    ctx: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    scope: CoroutineScope,
    photoUri: MutableState<Uri?>,
    sending: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selector de modo de respuesta (no aplica a tickets solo-nota)
        if (!ticket.soloNota) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Both chips show one boolean, so exactly one is always selected.
                FilterChip(
                    selected = !phoneMode.value,
                    onClick = { phoneMode.value = false },
                    label = { Text("Email") },
                )
                FilterChip(
                    selected = phoneMode.value,
                    onClick = { phoneMode.value = true },
                    label = { Text("WhatsApp") },
                )
            }
        } else {
            Text(
                "Ticket telefónico: lo que escribas queda como nota",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
        }

        // Respuestas rápidas (una fila con scroll)
        if (vm.rapidas.isNotEmpty()) {
            Row(
                Modifier.horizontalScrollCompat(),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                vm.rapidas.forEach { (nombre, texto) ->
                    val aplicar = remember(noteText, texto, ticket) { { applySuggestion(texto, ticket, noteText) } }
                    SuggestionChip(onClick = aplicar, label = { Text("⚡ $nombre") })
                }
            }
        }

        // Adjuntos pendientes
        if (adjuntos.isNotEmpty()) {
            Row(
                Modifier.horizontalScrollCompat(),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                adjuntos.forEachIndexed { i, a ->
                    val quitar = remember(adjuntos, i) { { adjuntos.removeAt(i); Unit } }
                    InputChip(
                        selected = true, onClick = quitar,
                        label = { Text(a.nombre, maxLines = 1) },
                        trailingIcon = { Icon(Icons.Default.Close, null, Modifier.size(14.dp)) },
                    )
                }
            }
        }

        // Botones acción + caja texto + enviar
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            val abrirGaleria = remember(galleryLauncher) { { galleryLauncher.launch("*/*"); Unit } }
            IconButton(onClick = abrirGaleria) { Icon(Icons.Default.AttachFile, "Adjuntar") }
            val abrirCamara = remember(ctx, cameraLauncher) {
                {
                    // A new target file is created on every tap. TakePicture only reports success
                    // as a Boolean, so photoUri keeps the location for reading the capture once
                    // the camera returns.
                    val uri = uriFoto(ctx)
                    cameraLauncher.launch(uri)
                    photoUri.value = uri
                    Unit
                }
            }
            IconButton(onClick = abrirCamara) { Icon(Icons.Default.PhotoCamera, "Cámara") }

            // Solo-nota tickets hide the mode chips but still get the tinted field, whatever
            // phoneMode holds.
            val modoWhatsapp = phoneMode.value || ticket.soloNota
            val campoColor = if (modoWhatsapp) mandarina.copy(alpha = 0.10f) else Color.Unspecified
            val campoColors = if (modoWhatsapp)
                OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = campoColor,
                    unfocusedContainerColor = campoColor,
                ) else OutlinedTextFieldDefaults.colors()
            // The field takes the remaining row width, and from six lines on its content scrolls.
            OutlinedTextField(
                value = noteText.value,
                onValueChange = { noteText.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { ticketPlaceholder(ticket, phoneMode) },
                maxLines = 6,
                colors = campoColors,
            )
            // Text is not required when there is at least one attachment. The button also stays
            // disabled while a send is in flight, which blocks double submission.
            val puedeEnviar = !sending.value && (noteText.value.isNotBlank() || adjuntos.isNotEmpty())
            // The keys are the state holders, not their values. The lambda reads the current text,
            // mode and attachments when it is clicked, so it does not need rebuilding on each
            // keystroke.
            val enviar = remember(scope, vm, ticket, phoneMode, noteText, adjuntos) {
                { sendTicket(scope, sending, vm, ticket, adjuntos, phoneMode, noteText) }
            }
            FilledIconButton(onClick = enviar, enabled = puedeEnviar) {
                // The spinner replaces the send icon only while sending is true.
                if (sending.value) CircularProgressIndicator(
                    Modifier.size(18.dp), strokeWidth = 2.dp,
                ) else Icon(Icons.AutoMirrored.Filled.Send, "Enviar")
            }
        }
    }
}
