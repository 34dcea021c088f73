/*
 * Renders one chat message as a row in a lazy list: a header line with the author and time, then a
 * bubble holding the quote, the text and the attachments. Messages written by the current user
 * align to the end and use primary colors. All other messages align to the start and use the
 * surface color. Names for other authors come from the view model's agent map.
 */
package com.quadarix.atiende.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.ChatMsg

/** Una globo del chat: cita en arriba, texto debajo, adjuntos dentro. */
@Composable
internal fun LazyItemScope.ChatMensaje(
    i: Int,
    items: List<ChatMsg>,
    vm: AtiendeVM,
) {
    val m = items[i]
    // A message counts as mine only when its author equals vm.yo, and every layout and color
    // choice below branches on this flag.
    val esMio = m.autor == vm.yo
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (esMio) Alignment.End else Alignment.Start,
    ) {
        // Other authors show their short name from vm.agentes, and a missing entry falls back to a
        // dash.
        val autor = if (esMio) "Tú" else vm.agentes[m.autor]?.corto ?: "—"
        Text(
            "$autor · ${fecha(m.ts)}",
            fontSize = 11.5.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = if (esMio) 14.dp else 4.dp,
                        topEnd = 14.dp,
                        bottomEnd = if (esMio) 4.dp else 14.dp,
                        bottomStart = 14.dp,
                    )
                )
                .background(
                    if (esMio) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surface
                )
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The quote is cut to its first 80 characters, so a 200-character quote shows only 80
            // after the arrow.
            m.cita?.let { cita ->
                Text(
                    "↪ ${cita.take(80)}",
                    fontSize = 12.sp,
                    color = if (esMio)
                        MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f)
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Blank text is skipped, so a message with empty text and one attachment shows only
            // that attachment.
            if (m.texto.isNotBlank()) {
                Text(
                    m.texto,
                    color = if (esMio) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurface,
                )
            }
            m.archivos.forEach { AdjuntoVista(vm, it) }
        }
    }
}
