/*
 * Renders a support ticket's detail view in Jetpack Compose. It shows a top bar, chips for state,
 * priority and agent, an SLA pill, a customer line, a remote-support bar, the message thread and a
 * reply composer. All editable state is owned by the caller: ticketScreenContent receives
 * MutableStates, the attachment list, activity launchers and a CoroutineScope, and hands them to
 * TicketContent, which edits the draft and launches sending. Server-side changes go through
 * AtiendeVM calls (cambiar, soporte, reintentar), and Burbuja draws one thread message according
 * to its dir and envio values. Cronometro ticks once a second to show elapsed session time in the
 * support bar, in other agents' rows and in CronoChip.
 */
package com.quadarix.atiende.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Sesion
import com.quadarix.atiende.net.Cobertura
import com.quadarix.atiende.net.CANALES
import com.quadarix.atiende.net.Ticket
import org.json.JSONObject
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quadarix.atiende.ui.theme.COLOR_ESTADO
import com.quadarix.atiende.ui.theme.COLOR_PRIORIDAD
import com.quadarix.atiende.ui.theme.gris
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.ui.theme.mandarina
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.window.Dialog
import com.quadarix.atiende.net.Archivo
import com.quadarix.atiende.net.Mensaje
import com.quadarix.atiende.ui.theme.coral
import com.quadarix.atiende.ui.theme.teal
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.saveable.rememberSaveable
import com.quadarix.atiende.ui.theme.verde
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import java.time.OffsetDateTime
import kotlin.math.max
import kotlinx.coroutines.delay

// Top bar of the ticket detail view; open tickets get an action that marks them as resolved.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TicketTopBar(ticket: Ticket, onBack: () -> Unit, vm: AtiendeVM) {
    // The bar keeps no state of its own and redraws from whatever Ticket it receives. The resolve
    // action sends only the field change {"st": "Resuelto"} to vm.cambiar, with a text naming the
    // ticket as the third argument.
    TopAppBar(
        title = { Column {
            // The small first line combines the ticket number with the channel name looked up in
            // CANALES by ticket.canal.
            Text("#${ticket.num} · ${CANALES[ticket.canal]}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // maxLines = 1 keeps a long subject from pushing the bar taller.
            Text(ticket.asunto, fontSize = 17.sp, maxLines = 1)
        } },
        navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsTicketScreenKt.backIcon) },
        actions = {
            if (ticket.abierto)
                IconButton(onClick = { vm.cambiar(ticket.num, JSONObject().put("st", "Resuelto"), "Ticket #${ticket.num} resuelto") }, content = ComposableSingletonsTicketScreenKt.resolveIcon)
        },
    )
}

// ═══════════════════════════════════════════════════════════════════════════
// PANTALLA DE TICKET: header, cadena de soporte, hilo y compositor
// ═══════════════════════════════════════════════════════════════════════════
@Composable
fun ticketScreenContent(
    ticket: Ticket,
    vm: AtiendeVM,
    listState: LazyListState,
    selector: MutableState<String?>,
    adjuntos: SnapshotStateList<Adjunto>,
    nota: MutableState<Boolean>,
    respuesta: MutableState<String>,
    enviando: MutableState<Boolean>,
    camUri: MutableState<Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    ctx: Context,
    fileLauncher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    scope: CoroutineScope,
    pad: PaddingValues,
) {
        // padding(pad) applies the caller's scaffold insets. imePadding lifts the whole column
        // above the keyboard so the composer stays visible while typing, and the thread's
        // weight(1f) takes whatever height is left.
        Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
            // Chips de la ficha del ticket
            Row(
                Modifier.fillMaxWidth().horizontalScrollCompat(
                ).padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {

                        // An estado with no entry in COLOR_ESTADO falls back to gris. Tapping a
                        // chip only stores its key ("st", "pri" or "ag") in selector and changes
                        // nothing else here.
                        AssistChip(onClick = { selector.value = "st" },
                            label = { Text(ticket.estado) },
                            leadingIcon = {
                                Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                                    .background(COLOR_ESTADO[ticket.estado] ?: gris))
                            })
                        // The flag is tinted from COLOR_PRIORIDAD by the priority text, falling
                        // back to gris when there is no entry.
                        AssistChip(onClick = { selector.value = "pri" },
                            label = { Text(ticket.prioridad) },
                            leadingIcon = {
                                Icon(Icons.Filled.Flag, null,
                                    tint = COLOR_PRIORIDAD[ticket.prioridad] ?: gris)
                            })
                        // "Sin asignar" appears both when agente is null and when its id has no
                        // entry (or no corto) in vm.agentes.
                        AssistChip(onClick = { selector.value = "ag" },
                            label = {
                                val n = ticket.agente?.let { vm.agentes[it]?.corto } ?: "Sin asignar"
                                Text(n)
                            },
                            leadingIcon = { Icon(Icons.Filled.Person, null) })
                        // Indicador SLA
                        PastillaSla(ticket.sla, ticket.estado)
            }
            // Customer, organisation and address are joined with " · " into a single text line
            // under the chips.
            Text(ticket.cliente + " · " + ticket.org + " · " + ticket.direccion,
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)

            // Sits between the header and the thread, so the remote-support controls stay above
            // the scrolling messages.
            SoporteBarra(vm, ticket)

            // Hilo
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The thread is read from the current Ticket on each composition, so a new Ticket
                // from the server redraws it.
                val mensajes = ticket.mensajes
                // Keying rows by message id lets LazyColumn keep each row's state when messages
                // are inserted. The unchecked cast lets the key object be passed where a (Int) ->
                // Any is expected.
                @Suppress("UNCHECKED_CAST")
                items(mensajes.size, TicketItemsKey({ it.id }, mensajes) as (Int) -> Any,
                    TicketItemsContentType(TicketItemsDefaultContentType, mensajes)) { i ->
                    TicketItem(mensajes, vm, ticket, i)
                }
            }

            // Compositor
            Surface(Modifier.cajaDeRespuesta(), tonalElevation = 2.dp) {
                // All mutable state is passed in rather than remembered here, so pending
                // attachments, camera Uri and the text last only as long as the caller keeps them.
                TicketContent(ticket, vm, adjuntos, nota, respuesta, fileLauncher, ctx, cameraLauncher, scope, camUri, enviando)
            }
        }

}

// Bloque de redacción del ticket: modo, respuestas rápidas, adjuntos, caja de texto y envío.
@Composable
private fun TicketContent(
    ticket: Ticket,
    vm: AtiendeVM,
    adjuntos: SnapshotStateList<Adjunto>,
    notaInterna: MutableState<Boolean>,
    textoRespuesta: MutableState<String>,
    galleryLauncher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    ctx: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    scope: CoroutineScope,
    photoUri: MutableState<Uri?>,
    sending: MutableState<Boolean>,
) {
    // From top to bottom the composer shows the mode chips or the phone-ticket notice, then quick
    // replies, then pending attachments, then the input row.
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selector de modo de respuesta (no aplica a tickets solo-nota)
        if (!ticket.soloNota) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The two chips are two views of one Boolean: this one is selected when
                // notaInterna is false, the next one when it is true.
                FilterChip(
                    selected = !notaInterna.value,
                    onClick = { notaInterna.value = false },
                    label = ComposableSingletonsTicketScreenKt.replyToCustomerLabel,
                )
                FilterChip(
                    selected = notaInterna.value,
                    onClick = { notaInterna.value = true },
                    label = ComposableSingletonsTicketScreenKt.internalNoteLabel,
                )
            }
        } else {
            // notaInterna is left untouched here; the comoNota check below is what forces note
            // styling for these tickets.
            Text(
                "Ticket telefónico: lo que escribas queda como nota",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
        }

        // Respuestas rápidas (una fila con scroll)
        if (vm.rapidas.isNotEmpty()) {
            // The row is hidden entirely when vm.rapidas is empty.
            Row(
                Modifier.horizontalScrollCompat(),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                // Each quick reply is destructured into (nombre, texto). Tapping calls
                // insertarNombre with the template, the ticket and the draft state, and the lambda
                // is rebuilt only when one of those changes.
                vm.rapidas.forEach { (nombre, texto) ->
                    val aplicar = remember(textoRespuesta, texto, ticket) { { insertarNombre(texto, ticket, textoRespuesta) } }
                    SuggestionChip(onClick = aplicar, label = { Text("⚡ $nombre") })
                }
            }
        }

        // Adjuntos pendientes
        if (adjuntos.isNotEmpty()) {
            // Shown only while at least one picked file or photo is waiting to be sent.
            Row(
                Modifier.horizontalScrollCompat(),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                // quitar removes by the index captured at this composition. Because adjuntos is a
                // snapshot list, the removal recomposes the row and the indices shift: removing
                // index 0 from [a, b] leaves b at index 0 on the next pass.
                adjuntos.forEachIndexed { i, a ->
                    val quitar = remember(adjuntos, i) { { adjuntos.removeAt(i); Unit } }
                    // selected is always true, so every pending attachment looks active. Tapping
                    // anywhere on the chip runs quitar.
                    InputChip(
                        selected = true, onClick = quitar,
                        label = { Text(a.nombre, maxLines = 1) },
                        trailingIcon = ComposableSingletonsTicketScreenKt.removeIcon,
                    )
                }
            }
        }

        // Botones acción + caja texto + enviar
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            val abrirGaleria = remember(galleryLauncher) { { galleryLauncher.launch("*/*"); Unit } }
            IconButton(onClick = abrirGaleria, content = ComposableSingletonsTicketScreenKt.attachFileIcon)
            // Keyed only on ctx and the launcher; photoUri and the other states are read through
            // their MutableState holders, so the lambda never holds stale values.
            val abrirCamara = remember(ctx, cameraLauncher) {
                {
                    // uriFoto prepares the Uri the camera will write the picture to.
                    val uri = uriFoto(ctx)
                    cameraLauncher.launch(uri)
                    // The camera result arrives after this returns, so storing the Uri here lets
                    // the caller's result callback know which file was written.
                    photoUri.value = uri
                    Unit
                }
            }
            IconButton(onClick = abrirCamara, content = ComposableSingletonsTicketScreenKt.takePhotoIcon)

            // Solo-nota tickets hide the mode chips but still get the tinted field, whatever
            // notaInterna holds.
            val comoNota = notaInterna.value || ticket.soloNota
            // campoColor is only used in the note branch; the normal branch takes the default
            // colours without it.
            val campoColor = if (comoNota) mandarina.copy(alpha = 0.10f) else Color.Unspecified
            // The note tint is applied to both the focused and unfocused containers, so it stays
            // visible while typing.
            val campoColors = if (comoNota)
                OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = campoColor,
                    unfocusedContainerColor = campoColor,
                ) else OutlinedTextFieldDefaults.colors()
            // The field grows up to six lines and then scrolls. Its weight(1f) leaves fixed room
            // for the icon buttons on both sides.
            OutlinedTextField(
                value = textoRespuesta.value,
                onValueChange = { textoRespuesta.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { placeholder(ticket, notaInterna) },
                maxLines = 6,
                colors = campoColors,
            )
            // Example: not sending, text "  ", no attachments gives false. The same blank text
            // with one attachment gives true. Any send in progress gives false.
            val puedeEnviar = !sending.value && (textoRespuesta.value.isNotBlank() || adjuntos.isNotEmpty())
            // sending is set to true before the coroutine starts, so puedeEnviar turns false on
            // the next recomposition and the button cannot be pressed again mid-send.
            val enviar = remember(scope, vm, ticket, notaInterna, textoRespuesta, adjuntos) {
                { sending.value = true; scope.launch { enviarRespuesta(vm, ticket, adjuntos, notaInterna, textoRespuesta, sending) }; Unit }
            }
            FilledIconButton(onClick = enviar, enabled = puedeEnviar) {
                // The spinner replaces the send icon for as long as sending.value is true.
                if (sending.value) CircularProgressIndicator(
                    Modifier.size(18.dp), strokeWidth = 2.dp,
                ) else Icon(Icons.AutoMirrored.Filled.Send, "Enviar")
            }
        }
    }
}

/**
 * Chooses one of four layouts from mensaje.dir. "sys" becomes a centred pill and returns early,
 * "out" is end-aligned in teal, "note" is centred in mandarina with a border, and any other value
 * is start-aligned on the surface colour.
 */
@Composable
internal fun Burbuja(vm: AtiendeVM, ticket: Ticket, mensaje: Mensaje) {
  if (mensaje.dir == "sys") {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
      // System messages show only their text and time; they have no author, delivery state or
      // attachments.
      Text(mensaje.texto + " · " + fecha(mensaje.ts), fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.clip(RoundedCornerShape(99.dp))
          .background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 10.dp, vertical = 3.dp))
    }
    return
  }
  val out = mensaje.dir == "out"
  val nota = mensaje.dir == "note"
  val align = when { out -> Alignment.End; nota -> Alignment.CenterHorizontally; else -> Alignment.Start }
  Column(Modifier.fillMaxWidth(), horizontalAlignment = align) {
    // Turns the delivery state into a suffix for the header line; an unlisted value gives no
    // suffix.
    val estado = when (mensaje.envio) {
      "enviando" -> " · enviando…"; "enviado" -> " · ✓"; "entregado" -> " · ✓✓"; "leído" -> " · ✓✓ leído"
      "en portal" -> " · en el portal"; "falló" -> " · No salió"; else -> ""
    }
    val tipo = if (nota) "Nota interna · " else ""
    // For example, a delivered outgoing message reads "author · time · ✓✓". The whole line turns
    // coral when envio is "falló".
    Text(tipo + mensaje.autor + " · " + fecha(mensaje.ts) + estado,
      fontSize = 11.5.sp, color = if (mensaje.envio == "falló") coral else MaterialTheme.colorScheme.onSurfaceVariant)

    val bg = when {
      nota -> mandarina.copy(alpha = 0.13f)
      out -> teal.copy(alpha = 0.16f)
      else -> MaterialTheme.colorScheme.surface
    }
    // The bubble is capped at 320dp wide. Only notes get the mandarina border, with the same
    // corner radius as the clip.
    Column(
      modifier = Modifier
        .widthIn(max = 320.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(bg)
        .then(if (nota) Modifier.border(1.dp, mandarina, RoundedCornerShape(14.dp)) else Modifier)
        .padding(10.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Blank text is skipped, so an attachment-only message shows no empty line.
      mensaje.texto.takeIf { it.isNotBlank() }?.let { Text(it) }
      // Each attached Archivo is drawn by AdjuntoVista inside the same bubble.
      mensaje.archivos.forEach { a -> AdjuntoVista(vm, a) }
    }

    // A failed message always gets a retry button; the error text appears only when errorEnvio is
    // non-null.
    if (mensaje.envio == "falló") {
      mensaje.errorEnvio?.let {
        Text(it, fontSize = 12.sp, color = coral,
          modifier = Modifier.widthIn(max = 320.dp))
      }
      TextButton(onClick = { reintentar(vm, ticket, mensaje) }, content = ComposableSingletonsTicketScreenKt.retryButtonContent)
    }
  }
}

/**
 * Asks the server to deliver the failed message again; the ticket it returns shows the new state.
 */
private fun reintentar(vm: AtiendeVM, ticket: Ticket, mensaje: Mensaje) {
  // Only the ticket number and message id are sent; the message content is not passed.
  vm.reintentar(ticket.num, mensaje.id)
}


/**
 * Maps a coverage nivel to a pill colour; levels not listed here are drawn gris where the map is
 * used.
 */
private val COLOR_NIVEL = mapOf("ok" to verde, "aviso" to mandarina, "mal" to coral)

/** Abre un adjunto en segundo plano. */
internal fun abrirAdjunto(scope: CoroutineScope, vm: AtiendeVM, a: Archivo, ctx: Context) {
    // Returns at once; the suspend overload runs inside the given scope and stops if that scope is
    // cancelled.
    scope.launch { abrirAdjunto(vm, a, ctx) }
}

// --- Barra de soporte del ticket ---

@Composable
private fun SoporteBarra(vm: AtiendeVM, ticket: Ticket) {
    // A null contactoId, or one with no entry in vm.coberturas, gives an empty list, which hides
    // the coverage row.
    val cob = ticket.contactoId?.let { vm.coberturas[it] } ?: emptyList()
    val mi = vm.miSesion
    // Other people's sessions on this same ticket; the user's own session, found by vm.yo, is
    // excluded.
    val otras = vm.sesiones.filter { it.ticket == ticket.num && it.usuario != vm.yo }
    // Keyed by ticket.num, so it resets when another ticket is shown and survives configuration
    // changes. Only the value "MUTACION" has an effect, disabling the start button in
    // soporteBarraContent.
    val modo = rememberSaveable(ticket.num) { mutableStateOf("") }

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Cobertura del contacto
        if (cob.isNotEmpty()) Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            cob.forEach { c ->
                val col = COLOR_NIVEL[c.nivel] ?: gris
                Pastilla("${c.tipo} · ${c.texto}", col)
            }
        }
        when {
            // The user's own session decides the layout. A session on this ticket shows the
            // controls, a session on another ticket shows a notice that blocks starting a second
            // one, and no session shows the start button.
            mi != null && mi.ticket == ticket.num -> Surface(shape = RoundedCornerShape(12.dp), color = coral.copy(alpha = 0.08f)) {
                soporteBarraContent(modo, cob, mi, vm, ticket)
            }
            mi != null -> Text("Tienes un soporte abierto en el ticket #${mi.ticket}. Termínalo para iniciar otro.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
            else -> OutlinedButton(onClick = { vm.soporte(ticket.num, "iniciar") }) { Text("🧑‍💻 Soporte remoto") }
        }
        otras.forEach { s ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // A session whose user has no entry in vm.agentes is labelled "Compañero".
                Text("● ${vm.agentes[s.usuario]?.corto ?: "Compañero"} atiende este ticket",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
                // Each other agent's row gets its own clock at the smaller 12.5sp size.
                Cronometro(s.inicio, 12.5.sp)
            }
        }
    }
}

@Composable
private fun soporteBarraContent(modo: MutableState<String>, coberturas: List<Cobertura>, s: Sesion?, vm: AtiendeVM, ticket: Ticket) {
    // Without a session only the start button is drawn, and it is disabled while modo holds
    // "MUTACION".
    if (s == null) {
        OutlinedButton(
            onClick = { vm.soporte(ticket.num, "iniciar") },
            modifier = Modifier.fillMaxWidth(),
            enabled = modo.value != "MUTACION",
            content = ComposableSingletonsTicketScreenKt.startSupportButtonContent
        )
        return
    }

    // --- En soporte -----------------------------------------------------------
    var texto by remember { mutableStateOf("") }

    // texto is kept with plain remember, so the closing note lives only while this composable
    // stays in composition.
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.padding(0.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // barra de sesión
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ComposableSingletonsTicketScreenKt.coralDot()
                // Counts up from the session's inicio at the default 22sp size.
                Cronometro(s.inicio)
                Spacer(Modifier.weight(1f))
                // Cancelling sends no note; only "terminar" passes the typed text.
                TextButton(onClick = { vm.soporte(ticket.num, "cancelar") },
                    content = ComposableSingletonsTicketScreenKt.cancelButtonContent)
                // The note is trimmed before sending, and the field is cleared right after the
                // call is made.
                Button(
                    onClick = {
                        vm.soporte(ticket.num, "terminar", texto.trim()); texto = ""
                    },
                    content = ComposableSingletonsTicketScreenKt.finishButtonContent
                )
            }
            OutlinedTextField(
                value = texto, onValueChange = { texto = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsTicketScreenKt.finishNoteLabel,
                singleLine = true
            )
            // Shown when any coverage of the contact has tipo "Bolsa de horas", warning that
            // finishing will draw on that balance.
            if (coberturas.any { it.tipo == "Bolsa de horas" }) Text(
                "Al terminar se descuenta de su bolsa de horas",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
            )
        }
    }
}

// Clock (Cronometro) that counts up the time since a session began, and the
// chip (CronoChip) that shows the session's ticket number and that clock.
@Composable
fun Cronometro(inicio: String, tam: TextUnit = 22.sp) {
    // An unparseable start time falls back to "now".
    val inicioMs = remember(inicio) { runCatching { OffsetDateTime.parse(inicio).toInstant().toEpochMilli() }.getOrDefault(System.currentTimeMillis()) }
    // This value changes every second, and each change recomposes only this clock.
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed by inicio, so the loop restarts for a new session start. It is cancelled when the
    // clock leaves composition.
    LaunchedEffect(inicio) { while (true) { ahora = System.currentTimeMillis(); delay(1_000) } }
    // max clamps a start time in the future to zero. Example: 3725 elapsed seconds gives 1 h, 2
    // min, 5 s.
    val seg = max(0L, (ahora - inicioMs) / 1000)
    // Hours are not wrapped, so 90000 seconds shows as "25:00:00".
    val t = "%02d:%02d:%02d".format(seg / 3600, (seg / 60) % 60, seg % 60)
    Text(t, color = coral, fontSize = tam, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

@Composable
fun CronoChip(vm: AtiendeVM, abrir: (Int) -> Unit) {
    // Renders nothing while the user has no open support session.
    val s = vm.miSesion ?: return
    // Tapping the chip opens the session's ticket through abrir, and the label pairs that ticket
    // number with a small running clock.
    AssistChip(
        onClick = remember(s, abrir) { { abrir(s.ticket) } },
        label = { Row(verticalAlignment = Alignment.CenterVertically) { Text("#${s.ticket} "); Cronometro(s.inicio, 13.sp) } },
        leadingIcon = { Icon(Icons.Default.Schedule, contentDescription = null) }
    )
}
