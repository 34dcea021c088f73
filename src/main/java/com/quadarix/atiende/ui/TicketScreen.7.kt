package com.quadarix.atiende.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.ui.theme.Coral
import java.time.OffsetDateTime
import kotlin.math.max
import kotlinx.coroutines.delay

// Clock (Cronometro) that counts up the time since a session began, and the
// chip (CronoChip) that shows the session's ticket number and that clock.
@Composable
fun Cronometro(inicio: String, tam: TextUnit = 22.sp) {
    // An unparseable start time falls back to "now".
    val inicioMs = remember(inicio) { runCatching { OffsetDateTime.parse(inicio).toInstant().toEpochMilli() }.getOrDefault(System.currentTimeMillis()) }
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second. The loop stops when the clock leaves composition and restarts if inicio
    // changes.
    LaunchedEffect(inicio) { while (true) { ahora = System.currentTimeMillis(); delay(1_000) } }
    // A start time ahead of the device clock would give a negative count, so it is held at zero.
    val seg = max(0L, (ahora - inicioMs) / 1000)
    // Hours are not wrapped at 24, so 3725 s shows "01:02:05" and 90000 s shows "25:00:00".
    val t = "%02d:%02d:%02d".format(seg / 3600, (seg / 60) % 60, seg % 60)
    Text(t, color = Coral, fontSize = tam, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

@Composable
fun CronoChip(vm: AtiendeVM, abrir: (Int) -> Unit) {
    // Without a session the chip is not drawn.
    val s = vm.miSesion ?: return
    AssistChip(
        onClick = remember(s, abrir) { { abrir(s.ticket) } },
        label = { Row(verticalAlignment = Alignment.CenterVertically) { Text("#${s.ticket} "); Cronometro(s.inicio, 13.sp) } },
        leadingIcon = { Icon(Icons.Default.Schedule, contentDescription = null) }
    )
}
