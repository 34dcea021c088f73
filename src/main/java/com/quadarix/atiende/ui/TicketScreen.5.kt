package com.quadarix.atiende.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Archivo
import com.quadarix.atiende.net.Ticket
import com.quadarix.atiende.ui.theme.coral
import com.quadarix.atiende.ui.theme.gris
import com.quadarix.atiende.ui.theme.mandarina
import com.quadarix.atiende.ui.theme.verde
import kotlinx.coroutines.launch

private val COLOR_NIVEL = mapOf("ok" to verde, "aviso" to mandarina, "mal" to coral)

/** Abre un adjunto en segundo plano. */
private fun abrirAdjunto(scope: kotlinx.coroutines.CoroutineScope, vm: AtiendeVM, a: Archivo, ctx: android.content.Context) {
    scope.launch { abrirArchivo(vm, a, ctx) }
}

// --- Barra de soporte del ticket ---

@Composable
private fun SoporteBarra(vm: AtiendeVM, ticket: Ticket) {
    // With no contact or no coverage entry, the list is empty and the coverage row is hidden.
    val cob = ticket.contactoId?.let { vm.coberturas[it] } ?: emptyList()
    val mi = vm.miSesion
    // Lists other agents' sessions on this ticket, leaving out the user's own.
    val otras = vm.sesiones.filter { it.ticket == ticket.num && it.usuario != vm.yo }
    // Keyed on the ticket number, so the mode resets to empty when another ticket is shown, and it
    // survives configuration changes.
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
            // A session already open on this ticket shows its controls. One open on another ticket
            // blocks starting a second, so a user holds at most one support session.
            mi != null && mi.ticket == ticket.num -> Surface(shape = RoundedCornerShape(12.dp), color = coral.copy(alpha = 0.08f)) {
                soporteBarraContent(modo, cob, mi, vm, ticket)
            }
            mi != null -> Text("Tienes un soporte abierto en el ticket #${mi.ticket}. Termínalo para iniciar otro.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
            else -> OutlinedButton(onClick = { soporteBarraAccion(vm, ticket) }) { Text("🧑‍💻 Soporte remoto") }
        }
        otras.forEach { s ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Agents missing from the map are shown as "Compañero".
                Text("● ${vm.agentes[s.usuario]?.corto ?: "Compañero"} atiende este ticket",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
                Cronometro(s.inicio, 12.5.sp)
            }
        }
    }
}
