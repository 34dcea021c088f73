/*
 * Renders one ticket's screen in Compose. It finds the ticket in the view model by number, then
 * shows a top bar, the message thread and a picker dialog for priority, state or agent, chosen by
 * which selector key is set. Every change goes to vm.cambiar as a small JSON object keyed by field
 * ("st", "pri", "ag" or "reply"). Gallery and camera results pass through leerAdjunto into a
 * per-ticket list. Image attachments are fetched through vm.archivo and decoded into thumbnails.
 */
package com.quadarix.atiende.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.net.ESTADOS
import com.quadarix.atiende.net.PRIORIDADES
import com.quadarix.atiende.ui.theme.coral
import com.quadarix.atiende.ui.theme.mandarina
import com.quadarix.atiende.ui.theme.verde
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.clickable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quadarix.atiende.net.Ticket
import kotlinx.coroutines.CoroutineScope
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.quadarix.atiende.net.Archivo
import com.quadarix.atiende.ui.theme.lila

/**
 * Maps level keys to theme colours; looking up a key not listed here gives null.
 */
private val COLOR_NIVEL = mapOf(
    "ok" to verde,
    "aviso" to mandarina,
    "mal" to coral,
)

/** Pantalla de un ticket: cabecera, controles, hilo de mensajes y composer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketScreen(vm: AtiendeVM, num: Int, volver: () -> Unit) {
    // firstOrNull takes the first ticket with this number, so the screen renders nothing when no
    // ticket in vm.tickets has it.
    val ticket = vm.tickets.firstOrNull { it.num == num }
    if (ticket == null) {
        // Si el ticket ya no existe, vuelve atrás desde un efecto y no durante la composición.
        LaunchedEffect(Unit) { volver() }
        return
    }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // These are keyed by num, so opening another ticket resets the note flag and the attachment
    // list; the note flag starts from the ticket's soloNota value. The reply text uses
    // rememberSaveable, so it survives recreation while the other states do not.
    val nota = remember(num) { mutableStateOf(ticket.soloNota) }
    val respuesta = rememberSaveable(num) { mutableStateOf("") }
    val adjuntos = remember(num) { mutableStateListOf<Adjunto>() }
    val enviando = remember { mutableStateOf(false) }
    // Holds which picker is open: "pri", "st", "ag", or null for none; the when block at the end
    // turns it into a dialog.
    val seleccion = remember { mutableStateOf<String?>(null) }  // pri | st | ag
    // The camera result callback reads the Uri stored here, so it must hold the photo's target
    // before the camera returns.
    val fotoUri = remember { mutableStateOf<Uri?>(null) }
    val estadoLista = rememberLazyListState()

    // Marca el ticket como leído al abrirlo.
    LaunchedEffect(num) { vm.marcarLeido(ticket) }
    // Se queda anclado al final cuando llega un mensaje nuevo.
    LaunchedEffect(ticket.mensajes.size) {
        // Keyed on the message count, so only additions or removals scroll the list. For example,
        // five messages scroll to index 4; the guard avoids index -1 on an empty thread.
        if (ticket.mensajes.isNotEmpty()) estadoLista.animateScrollToItem(ticket.mensajes.size - 1)
    }

    // Only the first 10 picked files are read. Each null from leerAdjunto sets the size warning on
    // vm.aviso and the loop carries on with the rest.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.take(10).forEach { uri ->
            leerAdjunto(ctx, uri)?.let { adjuntos.add(it) } ?: run { vm.aviso = "Un archivo pesa más de 20 MB" }
        }
    }
    // Nothing is added when the capture is cancelled; unlike the gallery path, a null from
    // leerAdjunto is dropped without a warning.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            fotoUri.value?.let { uri -> leerAdjunto(ctx, uri)?.let { adjuntos.add(it) } }
        }
    }

    // The content receives every state holder and both launchers, so it is where they are changed.
    Scaffold(topBar = { TicketTopBar(ticket, volver, vm) }) { pad ->
        ticketScreenContent(ticket, vm, estadoLista, seleccion, adjuntos, nota, respuesta, enviando,
            fotoUri, camara, ctx, galeria, scope, pad)
    }

    // Selectores
    when (seleccion.value) {
        "pri" -> Elegir("Prioridad", PRIORIDADES, ticket.prioridad, { seleccion.value = null }) { sel ->
            cambiarPrioridad(vm, ticket, sel)
        }
        "st" -> Elegir("Estado", ESTADOS, ticket.estado, { seleccion.value = null }) { sel ->
            cambiarEstado(vm, ticket, sel)
        }
        "ag" -> {
            // Options are "Sin asignar" followed by agents sorted by nombre and shown by corto,
            // e.g. ["Sin asignar", "Ana", "Luis"]. The pick is matched back by corto, so the first
            // agent with that label wins. Picking "Sin asignar" finds no agent and sends JSON null
            // for "ag".
            val opciones = listOf("Sin asignar") + vm.agentes.values.sortedBy { it.nombre }.map { it.corto }
            // Falls back to "Sin asignar" both when the ticket has no agent and when its agent id
            // is missing from vm.agentes.
            val actual = ticket.agente?.let { vm.agentes[it]?.corto } ?: "Sin asignar"
            Elegir("Responsable", opciones, actual, { seleccion.value = null }) { sel ->
                val ag = vm.agentes.values.firstOrNull { it.corto == sel }
                vm.cambiar(ticket.num, JSONObject().put("ag", ag?.id ?: JSONObject.NULL))
            }
        }
    }
}

// Fills the {nombre} placeholder with the client's first name.
internal fun insertarNombre(s: String, ticket: Ticket, state: MutableState<String>) {
    // Replaces every occurrence and overwrites the state. substringBefore returns the whole name
    // when it has no space, e.g. "x y" gives "x" and "x" stays "x".
    state.value = s.replace("{nombre}", ticket.cliente.substringBefore(" "))
}

/**
 * Shows the team-note hint when the note toggle is on or the ticket only takes notes.
 */
@Composable
internal fun placeholder(ticket: Ticket, state: MutableState<Boolean>) =
    Text(if (state.value || ticket.soloNota) "Nota para tu equipo…" else "Respuesta al cliente…")

/**
 * enviando turns true before the coroutine starts. The body sends {"reply": {"m": text, "nota":
 * flag}} with null as the third argument. It clears the text and resets enviando only after
 * cambiar returns. The text is read when the coroutine runs, not when this function is called.
 */
private fun enviarRespuesta(scope: CoroutineScope, enviando: MutableState<Boolean>, vm: AtiendeVM, ticket: Ticket, list: SnapshotStateList<Ticket>, mensaje: MutableState<String>, nota: MutableState<Boolean>) {
    enviando.value = true
    scope.launch { vm.cambiar(ticket.num, JSONObject().apply { put("reply", JSONObject().put("m", mensaje.value).put("nota", nota.value)) }, null); mensaje.value = ""; enviando.value = false }
}

/**
 * Sends {"st": estado} plus a label such as "#12 → <estado>" as the third argument.
 */
private fun cambiarEstado(vm: AtiendeVM, ticket: Ticket, estado: String) =
    vm.cambiar(ticket.num, JSONObject().put("st", estado), "#${ticket.num} → $estado")

/**
 * Sends {"pri": prioridad} without a third argument, so cambiar's default for it applies.
 */
private fun cambiarPrioridad(vm: AtiendeVM, ticket: Ticket, prioridad: String) =
    vm.cambiar(ticket.num, JSONObject().put("pri", prioridad))

/**
 * Single-choice dialog; its confirm button has no content and only calls cerrar.
 */
@Composable
private fun Elegir(titulo: String, ops: List<String>, actual: String, cerrar: () -> Unit, elegir: (String) -> Unit) =
    AlertDialog(onDismissRequest = cerrar, confirmButton = {
        TextButton(cerrar) { }
    }, title = { Text(titulo) }, text = { Column {
        // A tap calls elegir only when the option differs from the current one, then always
        // closes, so picking the current value sends nothing. RadioButton has a null onClick, so
        // the whole row takes the click.
        for (opcion in ops) Row(Modifier.fillMaxWidth().clickable(onClick = remember(opcion, actual, elegir, cerrar) { { if (opcion != actual) elegir(opcion); cerrar() } }).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = opcion == actual, onClick = null); Spacer(Modifier.width(8.dp)); Text(opcion)
        }
    } })

// Attachment preview in the ticket screen: an image thumbnail when the attachment is a
// picture and has been loaded, otherwise a row with a file icon, its name and its size.
// Tapping either one calls the click handler.
@Composable
fun AdjuntoVista(vm: AtiendeVM, archivo: Archivo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on archivo.id, so a different attachment starts again with no thumbnail.
    var bitmap by remember(archivo.id) { mutableStateOf<ImageBitmap?>(null) }
    // descarga la imagen al verla para pintar la miniatura
    if (archivo.esImagen) {
        // If vm.archivo returns null or the bytes do not decode, bitmap stays null and the icon
        // row is shown instead.
        LaunchedEffect(archivo.id) {
            vm.archivo(archivo.id)?.let { bytes ->
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }
    }
    val onClick: () -> Unit = {
        abrirAdjunto(scope, vm, archivo, context)
    }
    // Copied into a local val so the delegated property can be smart-cast to non-null.
    val bmp = bitmap
    if (bmp != null) {
        // The thumbnail is capped at 260×220 dp and cropped to fill its rounded box.
        Image(
            bitmap = bmp,
            contentDescription = archivo.nombre,
            modifier = Modifier
                .widthIn(max = 260.dp)
                .heightIn(max = 220.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClick),
            contentScale = ContentScale.Crop
        )
    } else {
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Images that are still loading, or whose thumbnail failed, keep the image icon; any
            // other file shows the document icon.
            Icon(
                if (archivo.esImagen) Icons.Filled.Image else Icons.Filled.Description,
                null,
                tint = lila
            )
            Column {
                // The name is cut to one line so a long file name does not make the row taller.
                Text(archivo.nombre, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    archivo.tam,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
