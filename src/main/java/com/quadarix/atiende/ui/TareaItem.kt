/*
 * Draws one row of a task list for the Tarea at index i of items, followed by a divider. Tapping
 * the row hands the task's id to abrir. The state color from COLOR_TAREA tints both the side bar
 * and the state pill, so a state missing from that map shows gris in both. The agent's avatar is
 * looked up through vm.agentes only when todas is true.
 */
package com.quadarix.atiende.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.ui.theme.COLOR_PRIORIDAD
import com.quadarix.atiende.ui.theme.COLOR_TAREA
import com.quadarix.atiende.ui.theme.coral
import com.quadarix.atiende.ui.theme.gris

/**
 * Item de lista de tareas: barra lateral de color por estado,
 * pastillas de estado y prioridad, fecha de vencimiento, contador de subtareas
 * y avatar del responsable (solo en la vista "Todas").
 */
@Composable
internal fun TareaItem(
    items: List<com.quadarix.atiende.net.Tarea>,
    abrir: (Long) -> Unit,
    todas: Boolean,
    vm: AtiendeVM,
    scope: LazyItemScope,
    i: Int,
) {
    // i must be a valid index of items, otherwise this lookup throws.
    val tarea = items[i]
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { abrir(tarea.id) }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The clip comes before background, so the color follows the rounded corners.
        Box(
            Modifier
                .width(4.dp)
                .height(44.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(COLOR_TAREA[tarea.estado] ?: gris)
        )
        // weight(1f) gives the text column all the width left after the bar and the optional
        // avatar.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(tarea.titulo, fontWeight = FontWeight.SemiBold, maxLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Pastilla(tarea.estado, COLOR_TAREA[tarea.estado] ?: gris)
                Pastilla(tarea.prioridad, COLOR_PRIORIDAD[tarea.prioridad] ?: gris)
                // A single atrasada check picks both the prefix and the color, so an overdue task
                // reads "Venció …" in coral.
                Text(
                    (if (atrasada(tarea)) "Venció " else "Vence ") + fechaCorta(tarea.fin),
                    color = if (atrasada(tarea)) coral else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // No counter is shown without subtasks. Each pair's second value marks that
                // subtask done, so three subtasks with two true show "☑ 2/3".
                if (tarea.subtareas.isNotEmpty()) {
                    val hechas = tarea.subtareas.count { it.second }
                    Text("☑ $hechas/${tarea.subtareas.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
        // Nothing is drawn when todas is false, when the task has no agente, or when vm.agentes
        // returns null for it.
        if (todas) tarea.agente?.let { vm.agentes[it] }?.let { Avatar(it.nombre, it.avatar, 28.dp) }
    }
    // This sits outside the Row, so a divider follows every item, including the last.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}
