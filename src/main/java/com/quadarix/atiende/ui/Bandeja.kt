/*
 * Shows the ticket inbox as a searchable, filterable list and draws each ticket as a summary row.
 * On every recomposition BandejaScreen reads vm.tickets, narrows it first by the selected filter
 * key and then by the search text, and passes the remaining tickets to FilaTicket inside a
 * pull-to-refresh lazy list. The filter chips show counts taken over the full ticket list. Tapping
 * a row reports its number through abrir, and the caller's seleccionado decides which row is
 * highlighted.
 */
package com.quadarix.atiende.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.CANALES
import com.quadarix.atiende.net.Ticket
import com.quadarix.atiende.ui.theme.COLOR_PRIORIDAD
import com.quadarix.atiende.ui.theme.gris
import com.quadarix.atiende.ui.theme.mandarina

private val FILTROS = listOf(
    "abiertos" to "Abiertos", "mios" to "Míos", "sin" to "Sin asignar",
    "vencidos" to "Vencidos", "todos" to "Todos",
)

/**
 * Lista de tickets. El filtro y la búsqueda se guardan con rememberSaveable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BandejaScreen(vm: AtiendeVM, seleccionado: Int? = null, abrir: (Int) -> Unit) {
    // The filter and the query are saveable, so they survive configuration changes. The refresh
    // flag uses plain remember and starts as false again.
    var filtro by rememberSaveable { mutableStateOf("abiertos") }
    var busqueda by rememberSaveable { mutableStateOf("") }
    // The flag is set to true when the gesture fires and cleared by the completion handler of the
    // handle that vm.recargar() returns. The indicator therefore stays visible until the reload
    // finishes, fails or is cancelled.
    var refrescando by remember { mutableStateOf(false) }

    // A null sla is treated as 1, so it never counts as overdue. For example, an open ticket with
    // sla = -5 falls under "vencidos", while one with sla = null or sla = 0 does not.
    val visibles = vm.tickets.filter { t ->
        val porFiltro = when (filtro) {
            "abiertos" -> t.abierto
            "mios" -> t.abierto && t.agente == vm.yo
            "sin" -> t.abierto && t.agente == null
            "vencidos" -> t.abierto && (t.sla ?: 1) < 0
            else -> true
        }
        // A blank query keeps every ticket. Otherwise the trimmed query is matched
        // case-insensitively anywhere in the joined fields, so "  42 " matches ticket 42 and also
        // any subject, client, org or address that contains 42.
        porFiltro && (busqueda.isBlank() ||
            "${t.num} ${t.asunto} ${t.cliente} ${t.org} ${t.direccion}"
                .contains(busqueda.trim(), ignoreCase = true))
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = busqueda, onValueChange = { busqueda = it },
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
            placeholder = { Text("Buscar tickets") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true, shape = MaterialTheme.shapes.large,
        )
        Row(
            Modifier.fillMaxWidth().horizontalScrollCompat().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The counts repeat the filter predicate over all tickets and ignore the search text,
            // so a chip shows how many tickets its filter holds even while a search narrows the
            // list. This predicate and the one above must be changed together.
            FILTROS.forEach { (clave, etiqueta) ->
                val n = vm.tickets.count { t ->
                    when (clave) {
                        "abiertos" -> t.abierto
                        "mios" -> t.abierto && t.agente == vm.yo
                        "sin" -> t.abierto && t.agente == null
                        "vencidos" -> t.abierto && (t.sla ?: 1) < 0
                        else -> true
                    }
                }
                FilterChip(
                    selected = filtro == clave, onClick = { filtro = clave },
                    label = { Text("$etiqueta · $n") },
                )
            }
        }
        // Gesto pull-to-refresh: recarga los tickets.
        PullToRefreshBox(
            isRefreshing = refrescando,
            onRefresh = {
                refrescando = true
                vm.recargar().invokeOnCompletion { refrescando = false }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // There are two empty states. With no tickets at all, the text explains where tickets
            // come from; otherwise it says only that the current filter hides them, even when the
            // search text is what emptied the list.
            if (visibles.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(
                        if (vm.tickets.isEmpty())
                            "Todavía no llega ningún ticket. Cuando un cliente escriba por un canal conectado, aparecerá aquí."
                        else "No hay tickets con este filtro.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 12.dp),
                ) {
                    // Rows are keyed by ticket number, and lazy-list keys may not repeat, so
                    // ticket numbers must be unique. When seleccionado is null, no row is
                    // highlighted.
                    items(visibles, key = { it.num }) { t ->
                        FilaTicket(vm, t, activo = seleccionado == t.num, onClick = { abrir(t.num) })
                    }
                }
            }
        }
    }
}

/**
 * Fila de la bandeja: cliente, asunto, avance del último mensaje y estado del ticket.
 */
@Composable
fun FilaTicket(vm: AtiendeVM, t: Ticket, activo: Boolean = false, onClick: () -> Unit) {
    // Looks up the assigned agent by id in vm.agentes. An unassigned ticket gives null, which
    // shows the "Sin asignar" pill in the last row instead of an avatar.
    val agente = t.agente?.let { vm.agentes[it] }
    Row(
        Modifier.fillMaxWidth()
            .background(if (activo) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(t.cliente, tam = 40.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Línea 1: cliente · punto de no leído · espacio · hora.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name and the spacer both have weight 1f, so they split the leftover width. A
                // long name ends in an ellipsis instead of pushing the time off the row.
                Text(
                    t.cliente, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (t.noLeido) Box(
                    Modifier.padding(start = 6.dp).size(8.dp)
                        .clip(CircleShape).background(mandarina),
                )
                Spacer(Modifier.weight(1f))
                Text(fecha(t.actualizado),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            Text(t.asunto, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Avance del último mensaje del ticket.
            val preview = t.ultimo?.texto ?: ""
            // An empty preview still takes up one text line, so rows keep the same height whether
            // or not the ticket has a last message.
            Text(preview, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Referencia + canal, prioridad, SLA y agente asignado.
            Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("#${t.num} · ${CANALES[t.canal]}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                // Priorities missing from COLOR_PRIORIDAD fall back to gray.
                Pastilla(t.prioridad, COLOR_PRIORIDAD[t.prioridad] ?: gris)
                PastillaSla(t.sla, t.estado)
                Spacer(Modifier.weight(1f))
                if (agente != null) Avatar(agente.nombre, agente.avatar, tam = 22.dp)
                else Pastilla("Sin asignar", gris)
            }
        }
    }
    // The divider comes after the Row, so every list item, including the last one, ends with a
    // line.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}

/** Desplazamiento horizontal con un estado de scroll recordado. */
@Composable
fun Modifier.horizontalScrollCompat(): Modifier =
    this.then(Modifier.horizontalScroll(rememberScrollState()))
