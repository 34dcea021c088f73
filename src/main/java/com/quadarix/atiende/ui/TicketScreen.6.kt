package com.quadarix.atiende.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Ticket
import com.quadarix.atiende.ui.theme.coral

/**
 * Shows a start button until vm.sesion is set, then the controls for the running support session
 * on this ticket.
 */
@Composable
private fun SoporteBarra(status: String, vm: AtiendeVM, ticket: Ticket) {
    val s = vm.sesion
    if (s == null) {
        // Starting is blocked only while status is exactly "MUTACION"; any other value, including
        // empty, leaves the button enabled.
        OutlinedButton(
            onClick = { vm.soporte(ticket.num, "iniciar") },
            modifier = Modifier.fillMaxWidth(),
            enabled = status != "MUTACION"
        ) {
            Icon(Icons.Filled.PlayArrow, null)
            Spacer(Modifier.width(6.dp))
            Text("Iniciar · comienza el tiempo de soporte")
        }
        // Because of this early return, the text state below exists only during a session, so
        // typed text is dropped when it ends and a new session starts empty.
        return
    }

    // --- En soporte -----------------------------------------------------------
    var texto by remember { mutableStateOf("") }
    val coberturas = ticket.coberturas

    KCard(crossinline = false, bg = SoftGray, modifier = Modifier.padding(0.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // barra de sesión
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(coral))
                Cronometro(s.inicio)
                Spacer(Modifier.weight(1f))
                // Cancelling sends no description and leaves the typed text in the field.
                TextButton(onClick = { vm.soporte(ticket.num, "cancelar") }) {
                    Text("Cancelar", color = MidGray)
                }
                // The description is trimmed before sending, and the field is cleared right after
                // the call, whatever its outcome.
                Button(
                    onClick = {
                        vm.soporte(ticket.num, "terminar", texto.trim()); texto = ""
                    }
                ) { Text("Terminar soporte") }
            }
            OutlinedTextField(
                value = texto, onValueChange = { texto = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Descripción del soporte correctivo…") },
                singleLine = true
            )
            // Needs an exact match on tipo; an empty coverage list shows no notice.
            if (coberturas.any { it.tipo == "Bolsa de horas" }) Text(
                "Al terminar se descuenta de su bolsa de horas",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
            )
        }
    }
}
