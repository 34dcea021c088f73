package com.quadarix.atiende.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Ticket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Fills the {nombre} placeholder with the client's first name.
private fun insertarNombre(s: String, ticket: com.quadarix.atiende.net.Ticket, state: MutableState<String>) {
    // With no space in the name, the whole name is used, e.g. "Ana López" gives "Ana" and "Ana"
    // stays "Ana".
    setTexto(state, s.replace("{nombre}", ticket.cliente.substringBefore(" ")))
}

@Composable
private fun placeholder(ticket: com.quadarix.atiende.net.Ticket, state: MutableState<Boolean>) =
    Text(if (esNota(state) || ticket.soloNota) "Nota para tu equipo…" else "Respuesta al cliente…")

private fun enviarRespuesta(scope: CoroutineScope, enviando: MutableState<Boolean>, vm: AtiendeVM, ticket: com.quadarix.atiende.net.Ticket, list: SnapshotStateList<com.quadarix.atiende.net.Ticket>, mensaje: MutableState<String>, nota: MutableState<Boolean>) {
    setEnviando(enviando, true)
    // The reply text is read when the coroutine runs. The box is cleared and the sending flag
    // reset only after cambiar returns.
    scope.launch { vm.cambiar(ticket.num, JSONObject().apply { put("reply", JSONObject().put("m", mensaje.value).put("nota", esNota(nota))) }, null); setTexto(mensaje, ""); setEnviando(enviando, false) }
}

/**
 * Only status changes pass a label, e.g. "#12 → cerrado".
 */
private fun cambiarEstado(vm: AtiendeVM, ticket: com.quadarix.atiende.net.Ticket, estado: String) =
    vm.cambiar(ticket.num, JSONObject().put("st", estado), "#${ticket.num} → $estado")

private fun cambiarPrioridad(vm: AtiendeVM, ticket: com.quadarix.atiende.net.Ticket, prioridad: String) =
    vm.cambiar(ticket.num, JSONObject().put("pri", prioridad))

@Composable
private fun Elegir(titulo: String, ops: List<String>, actual: String, cerrar: () -> Unit, elegir: (String) -> Unit) =
    AlertDialog(onDismissRequest = cerrar, confirmButton = {
        TextButton(cerrar) { }
    }, title = { Text(titulo) }, text = { Column {
        // Picking the option already selected only closes the dialog and sends no change. The
        // remember keys rebuild the click handler whenever the option or current value changes.
        for (opcion in ops) Row(Modifier.fillMaxWidth().clickable(remember(opcion, actual, elegir, cerrar) { { if (opcion != actual) elegir(opcion); cerrar() } }).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // onClick is null so the row's clickable handles the tap.
            RadioButton(selected = opcion == actual, onClick = null); Spacer(Modifier.width(8.dp)); Text(opcion)
        }
    } })
