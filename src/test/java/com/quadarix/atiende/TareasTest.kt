/*
 * Tests the tasks tab: the badge, mine versus all, status changes, subtasks, updates, links back
 * to tickets and the overdue rule. UI actions write to task documents in company 1, which the
 * local tarea helper reads back. The last test calls the imported tarea parser and atrasada
 * directly, on hand-built JSON with dates relative to today.
 */
package com.quadarix.atiende

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.quadarix.atiende.net.tarea
import com.quadarix.atiende.ui.atrasada
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TareasTest : Escenario() {

    /**
     * Reads a task document by id; the tarea calls with a JSONObject in the last test go to the
     * imported parser instead.
     */
    private fun tarea(id: Int) = servidor.documento(1, "tasks", id.toString())!!

    @Test fun misTareasYTodas() {
        entrarABandeja()
        // The badge shows 2, found under the node with the Tareas child, matching the two tasks
        // listed under mine.
        compose.onNode(hasText("2") and hasAnyAncestor(hasAnyChild(hasText("Tareas"))), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Tareas").performClick()
        esperarTexto("Inventario de equipos")
        compose.onNodeWithText("Renovar certificado SSL", substring = true).assertExists()
        // Subtask progress reads as done over total, here 1 of 3.
        compose.onNodeWithText("☑ 1/3", substring = true).assertExists()
        compose.onNodeWithText("Respaldo mensual", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Todas").performClick()
        esperarTexto("Respaldo mensual")
        // Past due dates read Venció and future ones Vence, each with day and short month.
        compose.onNodeWithText("Venció 30 nov", substring = true).assertExists()
        compose.onNodeWithText("Vence 30 jun", substring = true).assertExists()
    }

    @Test fun estadoSubtareaYActualizacion() {
        entrarABandeja()
        compose.onNodeWithText("Tareas").performClick()
        compose.onNodeWithText("Inventario de equipos", substring = true).performClick()
        esperarTexto("Subtareas")
        compose.onNodeWithText("En curso").performClick()
        esperarTexto("Tarea → En curso")
        assertEquals("En curso", tarea(2).getString("st"))
        // subs stores each subtask as an array whose element 1 becomes 1 once it is checked.
        compose.onAllNodes(isToggleable())[1].performClick() // Oficina sur
        esperarServidor { tarea(2).getJSONArray("subs").getJSONArray(1).getInt(1) == 1 }
        // Se guarda el documento entero: se espera a que la app tenga la subtarea antes de comentar.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Escribe una actualización…").performTextInput("Contados 12 equipos")
        compose.onNodeWithText("Publicar").performClick()
        esperarTexto("Actualización publicada")
        // Updates go into upd, and the first entry holds this text in x.
        assertEquals("Contados 12 equipos", tarea(2).getJSONArray("upd").getJSONObject(0).getString("x"))
        esperarTexto("Contados 12 equipos")
        compose.onNodeWithText("Listo").performClick()
        // Listo sets g to hecho and stamps done with today's ISO date.
        esperarServidor { tarea(2).optString("g") == "hecho" }
        assertEquals(LocalDate.now().toString(), tarea(2).getString("done"))
        compose.onNodeWithText("En revisión").performClick()
        esperarServidor { tarea(2).optString("g") == "sem" }
        // Moving to En revisión sets g to sem and clears done to JSON null.
        assertTrue(tarea(2).isNull("done"))
    }

    @Test fun tareaLigadaAbreSuTicketYVuelve() {
        entrarABandeja()
        compose.onNodeWithText("Tareas").performClick()
        compose.onNodeWithText("Renovar certificado SSL", substring = true).performClick()
        esperarTexto("Ver ticket #101")
        // The link opens the ticket detail, and Volver returns to the task rather than the inbox.
        compose.onNodeWithText("Ver ticket #101").performClick()
        esperarTexto("#101 · Correo")
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Ver ticket #101")
    }

    @Test fun vencidaSoloSiPasoSuFechaYNoEstaLista() {
        val ayer = LocalDate.now().minusDays(1).toString()
        // A due date of yesterday with a status other than Listo counts as overdue.
        assertTrue(atrasada(tarea(JSONObject().put("e", ayer).put("st", "En curso"))))
        assertFalse(atrasada(tarea(JSONObject().put("e", ayer).put("st", "Listo"))))
        // A task due today is not overdue yet, and one with no e field is not overdue.
        assertFalse(atrasada(tarea(JSONObject().put("e", LocalDate.now().toString()).put("st", "En curso"))))
        assertFalse(atrasada(tarea(JSONObject().put("st", "En curso"))))
    }
}
