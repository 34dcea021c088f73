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
import com.quadarix.atiende.ui.theme.crema
import com.quadarix.atiende.ui.theme.mandarina
import com.quadarix.atiende.ui.theme.tinta2
import com.quadarix.atiende.ui.theme.verde
import kotlinx.coroutines.launch
import org.json.JSONObject

private val COLOR_NIVEL = mapOf(
    "ok" to verde,
    "aviso" to mandarina,
    "mal" to coral,
)

/** Pantalla de un ticket: cabecera, controles, hilo de mensajes y composer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketScreen(vm: AtiendeVM, num: Int, volver: () -> Unit) {
    val ticket = vm.tickets.firstOrNull { it.num == num }
    // The ticket is looked up again on every recomposition, so it disappearing from vm.tickets
    // closes the screen.
    if (ticket == null) {
        // Si el ticket ya no existe, vuelve atrás desde un efecto y no durante la composición.
        LaunchedEffect(Unit) { volver() }
        return
    }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Only the reply text survives a configuration change; note mode and attachments are plain
    // remember and reset. Keying on num resets all three when another ticket opens, with note mode
    // starting from ticket.soloNota.
    val nota = remember(num) { mutableStateOf(ticket.soloNota) }
    val respuesta = rememberSaveable(num) { mutableStateOf("") }
    val adjuntos = remember(num) { mutableStateListOf<Adjunto>() }
    // These three are not keyed on num, so they persist if num changes while the screen stays
    // composed.
    val enviando = remember { mutableStateOf(false) }
    val seleccion = remember { mutableStateOf<String?>(null) }  // pri | st | ag
    val fotoUri = remember { mutableStateOf<Uri?>(null) }
    val estadoLista = rememberLazyListState()

    // Marca el ticket como leído al abrirlo.
    LaunchedEffect(num) { vm.marcarLeido(ticket) }
    // Se queda anclado al final cuando llega un mensaje nuevo.
    LaunchedEffect(ticket.mensajes.size) {
        // The guard avoids scrolling to index -1 on an empty thread.
        if (ticket.mensajes.isNotEmpty()) estadoLista.animateScrollToItem(ticket.mensajes.size - 1)
    }

    // At most the first 10 picked files are read. Each file that leerAdjunto rejects shows the
    // size warning instead of being added.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.take(10).forEach { uri ->
            leerAdjunto(ctx, uri)?.let { adjuntos.add(it) } ?: vm.setAviso("Un archivo pesa más de 20 MB")
        }
    }
    // The photo URI is stored before the camera launches because TakePicture only reports success.
    // A failed read here adds nothing and shows no warning.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            fotoUri.value?.let { uri -> leerAdjunto(ctx, uri)?.let { adjuntos.add(it) } }
        }
    }

    Scaffold(
        topBar = {
            Column(Modifier.background(crema)) {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                "${if (ticket.tipo == "problema") "Problema" else "Tarea"} #${ticket.num}",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Text(ticket.titulo, fontWeight = FontWeight.Normal, fontSize = 12.sp,
                                color = tinta2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = volver) { Text("←", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
                    },
                    actions = {
                        val contexto = LocalContext.current
                        if (ticket.widId != null) {
                            IconButton(onClick = {
                                contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(vm.mostraUrl(ticket.widId))))
                            }) { Text("🌐", fontSize = 18.sp) }
                        }
                        val notif = vm.notificaciones.contains(ticket.num)
                        IconButton(onClick = { vm.toggleNotificacion(ticket.num) }) {
                            Text(if (notif) "🔔" else "🔕", fontSize = 18.sp)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = crema),
                )
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            LazyRow(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                contentPadding = PaddingValues(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                item { Chip(etPrioridad(ticket.prioridad), colorPri(ticket.prioridad)) { seleccion.value = "pri" } }
                item { Chip(labelEstado(ticket.estado), colorEstado(ticket.estado)) { seleccion.value = "st" } }
                item {
                    // An agent id missing from vm.agentes shows the same label as an unassigned
                    // ticket.
                    val nombre = ticket.agente?.let { vm.agentes[it]?.corto } ?: "Sin asignar"
                    Chip(nombre, null) { seleccion.value = "ag" }
                }
                // These chips have no action and only show flags.
                if (ticket.interno) item { Chip("🔒 interna", coral) {} }
                if (ticket.externo) item { Chip("🔗 externa", null) {} }
            }
            LazyColumn(
                state = estadoLista,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (ticket.mensajes.isEmpty()) {
                    item {
                        Text("Sin mensajes todavía.", color = tinta2, fontSize = 12.sp,
                            modifier = Modifier.padding(12.dp))
                    }
                }
                // Message ids must be unique, because Compose rejects duplicate keys in a lazy
                // list.
                items(ticket.mensajes, key = { it.id }) { m ->
                    BurbujaMensaje(m)
                }
            }
            // imePadding keeps the composer above the on-screen keyboard.
            Column(Modifier.fillMaxWidth().background(crema).imePadding()) {
                ComposerAdjuntos(
                    adjuntos = adjuntos,
                    onGaleria = { galeria.launch("*/*") },
                    onCamara = {
                        val uri = crearUriFoto(ctx)
                        fotoUri.value = uri
                        camara.launch(uri)
                    },
                )
                Row(Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.Bottom) {
                    // While note mode is on, the field shows empty and the placeholder explains
                    // the mode. The reply text stays kept underneath. Typing anything switches
                    // back to reply mode.
                    OutlinedTextField(
                        value = if (nota.value) "" else respuesta.value,
                        onValueChange = { respuesta.value = it; nota.value = false },
                        placeholder = {
                            Text(if (nota.value) "Nota interna (solo la ve el equipo)…" else "Escribe tu respuesta…")
                        },
                        modifier = Modifier.weight(1f),
                        maxLines = 6,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Note mode alone enables sending, so an internal note can go out with blank
                    // text and no attachments.
                    Button(
                        enabled = !enviando.value && (respuesta.value.isNotBlank() || nota.value || adjuntos.isNotEmpty()),
                        onClick = {
                            scope.launch {
                                // Setting this before the suspending call disables the button, so
                                // a second tap cannot send twice while the first send is pending.
                                enviando.value = true
                                // The attachments are passed as a snapshot, so the clear() below
                                // does not change what was handed to enviarMensaje.
                                vm.enviarMensaje(ticket, respuesta.value, nota.value, adjuntos.toList())
                                respuesta.value = ""; nota.value = false
                                adjuntos.clear(); enviando.value = false
                            }
                        },
                    ) { Text("Enviar") }
                    IconButton(onClick = { nota.value = !nota.value }) {
                        Text(if (nota.value) "🔒" else "💬", fontSize = 18.sp)
                    }
                }
                // Picking a template replaces any typed reply and leaves note mode.
                ComposerPlantillas(vm.plantillas) { respuesta.value = it; nota.value = false }
            }
        }
    }

    // Selectores
    when (seleccion.value) {
        "pri" -> Elegir("Prioridad", PRIORIDADES, ticket.prioridad, { seleccion.value = null }) { sel ->
            vm.cambiar(ticket.num, JSONObject().put("pri", sel))
        }
        "st" -> Elegir("Estado", ESTADOS, ticket.estado, { seleccion.value = null }) { sel ->
            vm.cambiar(ticket.num, JSONObject().put("s", sel))
        }
        "ag" -> {
            // "Sin asignar" is always the first option. Because the choice is mapped back by its
            // short name, that label matches no agent and sends JSON null to clear the assignment.
            // If two agents share a short name, the first one found wins.
            val opciones = listOf("Sin asignar") + vm.agentes.values.sortedBy { it.nombre }.map { it.corto }
            val actual = ticket.agente?.let { vm.agentes[it]?.corto } ?: "Sin asignar"
            Elegir("Responsable", opciones, actual, { seleccion.value = null }) { sel ->
                val ag = vm.agentes.values.firstOrNull { it.corto == sel }
                vm.cambiar(ticket.num, JSONObject().put("ag", ag?.id ?: JSONObject.NULL))
            }
        }
    }
}
