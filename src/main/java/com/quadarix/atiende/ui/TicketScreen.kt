package com.quadarix.atiende.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.CANALES
import com.quadarix.atiende.net.Ticket
import org.json.JSONObject

// Top bar of the ticket detail view; open tickets get an action that marks them as resolved.
@Composable
internal fun TicketTopBar(ticket: Ticket, onBack: () -> Unit, vm: AtiendeVM) {
    // The resolve action is offered only while the ticket is open, and it sends just the "st"
    // field set to "Resuelto" along with the confirmation text.
    TopAppBar(
        title = { Column {
            // The channel label comes from looking up the ticket's canal value in CANALES.
            Text("#${ticket.num} · ${CANALES[ticket.canal]}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // One line keeps long subjects from growing the bar.
            Text(ticket.asunto, fontSize = 17.sp, maxLines = 1)
        } },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } },
        actions = {
            if (ticket.abierto)
                IconButton(onClick = { vm.cambiar(ticket.num, JSONObject().put("st", "Resuelto"), "Ticket #${ticket.num} resuelto") }) { Icon(Icons.Filled.Check, contentDescription = null) }
        },
    )
}
