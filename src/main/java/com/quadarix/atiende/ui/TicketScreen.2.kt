package com.quadarix.atiende.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Ticket
import com.quadarix.atiende.ui.theme.COLOR_ESTADO
import com.quadarix.atiende.ui.theme.COLOR_PRIORIDAD
import com.quadarix.atiende.ui.theme.gris
import kotlinx.coroutines.CoroutineScope

// ═══════════════════════════════════════════════════════════════════════════
// PANTALLA DE TICKET: header, cadena de soporte, hilo y compositor
// ═══════════════════════════════════════════════════════════════════════════
@Composable
fun ticketScreenContent(
    ticket: Ticket,
    vm: AtiendeVM,
    listState: LazyListState,
    filtro: MutableState<String?>,
    pendingUris: SnapshotStateList<Uri>,
    sendResolver: MutableState<String?>,
    camUri: MutableState<Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    ctx: Context,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    scope: CoroutineScope,
    adjMsgId: MutableState<String?>,
    confirmarArchivar: MutableState<Boolean>,
    pad: PaddingValues,
) {
        // imePadding comes after the scaffold padding so the column shrinks when the keyboard
        // opens. The weighted thread absorbs that loss, which keeps the composer visible.
        Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
            // Chips de la ficha del ticket
            Row(
                horizontalScrollCompat(
                    Modifier.fillMaxWidth()
                ).padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {

                        // An estado with no entry in COLOR_ESTADO falls back to gris. Tapping a
                        // chip only stores its key ("st", "pri" or "ag") in filtro and changes
                        // nothing else here.
                        AssistChip(onClick = { filtro.value = "st" },
                            label = { Text(ticket.estado) },
                            leadingIcon = {
                                Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp))
                                    .background(COLOR_ESTADO[ticket.estado] ?: gris))
                            })
                        // An unknown prioridad tints the flag gris.
                        AssistChip(onClick = { filtro.value = "pri" },
                            label = { Text(ticket.prioridad) },
                            leadingIcon = {
                                Icon(Icons.Filled.Flag, null,
                                    tint = COLOR_PRIORIDAD[ticket.prioridad] ?: gris)
                            })
                        // A null agente and an id missing from vm.agentes both show "Sin asignar".
                        AssistChip(onClick = { filtro.value = "ag" },
                            label = {
                                val agn = ticket.agente
                                val n = agn?.let { vm.agentes[it]?.corto } ?: "Sin asignar"
                                Text(n)
                            },
                            leadingIcon = { Icon(Icons.Filled.Person, null) })
                        // Indicador SLA
                        PastillaSla(ticket.sla, ticket.estado)
            }
            Text(ticket.cliente + " · " + ticket.org + " · " + ticket.direccion,
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)

            SoporteBarra(vm, ticket)

            // Hilo
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val mensajes = ticket.mensajes
                // Each message id must be unique within mensajes, because LazyColumn throws on
                // duplicate keys. The stable key keeps each item's state and scroll position when
                // messages are added or reordered.
                items(mensajes, key = { it.id }) { m ->
                    ticketMensajeItem(m, vm, ticket)
                }
            }

            // Compositor
            Surface(tonalElevation = 2.dp) {
                // All mutable state is passed in rather than remembered here, so pending
                // attachments, camera Uri and archive confirmation last only as long as the caller
                // keeps them.
                ticketScreenSurface(ticket, vm, pendingUris, sendResolver, camUri, cameraLauncher, ctx, fileLauncher, scope, adjMsgId, confirmarArchivar)
            }
        }

}
