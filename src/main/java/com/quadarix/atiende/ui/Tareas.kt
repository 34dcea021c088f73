package com.quadarix.atiende.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.CenteredText
import com.quadarix.atiende.net.ESTADOS_TAREA
import com.quadarix.atiende.publicarComentarioTarea
import com.quadarix.atiende.ui.theme.COLOR_PRIORIDAD
import com.quadarix.atiende.ui.theme.COLOR_TAREA
import com.quadarix.atiende.ui.theme.gris
import kotlinx.coroutines.launch

/** Lista de tareas: las mías o todas las de la empresa. */
@Composable
fun TareasScreen(vm: AtiendeVM, abrir: (Long) -> Unit) {
    var todas by rememberSaveable { mutableStateOf(false) }
    val lista = if (todas) vm.tareas else vm.tareas.filter { it.agente == vm.yo }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = !todas, onClick = { todas = false }, label = { Text("Mías") })
            FilterChip(selected = todas, onClick = { todas = true }, label = { Text("Todas") })
        }
        if (lista.isEmpty()) CenteredText("No hay tareas.")
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {
            items(lista.size, ItemKeyAt({ it.id }, lista), ItemContentTypeAt(NullItemLambda, lista)) { i ->
                TareaItem(lista, abrir, todas, vm, this, i)
            }
        }
    }
}

/** Detalle de una tarea: estado, subtareas, actualizaciones y el ticket ligado. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TareaScreen(vm: AtiendeVM, id: Long, onAbrirTicket: (Int) -> Unit, volver: () -> Unit) {
    val tarea = vm.tareas.firstOrNull { it.id == id }
    if (tarea == null) {
        LaunchedEffect(Unit) { volver() }
        return
    }
    val scope = rememberCoroutineScope()
    var comentario by remember(id) { mutableStateOf("") }
    val gente = { ag: String? -> ag?.let { vm.agentes[it]?.nombre } ?: "Sin asignar" }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(tarea.titulo, maxLines = 1) },
            navigationIcon = { IconButton(onClick = volver) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") } },
        )
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(tarea.titulo, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ESTADOS_TAREA.forEach { st ->
                    FilterChip(selected = tarea.estado == st, onClick = { if (st != tarea.estado) vm.estadoTarea(tarea, st) },
                        label = { Text(st, color = COLOR_TAREA[st] ?: gris) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Pastilla(tarea.prioridad, COLOR_PRIORIDAD[tarea.prioridad] ?: gris)
                Text("Inicio ${fechaCorta(tarea.inicio)} · " + (if (atrasada(tarea)) "Venció " else "Vence ") + fechaCorta(tarea.fin),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Text("Responsable: ${gente(tarea.agente)} · Asignó: ${gente(tarea.asigno)}", fontSize = 13.sp)
            tarea.ticket?.let { n -> OutlinedButton(onClick = { onAbrirTicket(n) }) { Text("Ver ticket #$n") } }

            if (tarea.subtareas.isNotEmpty()) Text("Subtareas", fontWeight = FontWeight.Bold)
            tarea.subtareas.forEachIndexed { i, (texto, hecha) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = hecha, onCheckedChange = { vm.subtarea(tarea, i, it) })
                    Text(texto)
                }
            }

            Text("Actualizaciones", fontWeight = FontWeight.Bold)
            tarea.actualizaciones.forEach { u ->
                Column {
                    Text("${vm.agentes[u.autor]?.corto ?: "—"} · ${fecha(u.ts)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                    Text(u.texto)
                }
            }
            OutlinedTextField(value = comentario, onValueChange = { comentario = it },
                placeholder = { Text("Escribe una actualización…") }, modifier = Modifier.fillMaxWidth())
            TextButton(enabled = comentario.isNotBlank(), onClick = {
                val texto = comentario.trim()
                scope.launch {
                    runCatching { vm.publicarComentarioTarea(texto, tarea) }
                        .onSuccess { comentario = "" }
                        .onFailure { vm.aviso = it.message ?: "Sin conexión con el servidor" }
                }
            }) { Text("Publicar") }
        }
    }
}
