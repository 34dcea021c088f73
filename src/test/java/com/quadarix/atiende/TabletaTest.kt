/*
 * Runs the login flow on the wide configuration set by the Config qualifiers, where list and
 * detail share the screen. The inbox list stays beside an open ticket. The Mensajes and Más tabs
 * show their own panes in its place. The notice after sending must sit above the reply box's
 * buttons.
 */
package com.quadarix.atiende

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp")
class TabletaTest : Escenario() {
    @Test fun listaYDetalleLadoALado() {
        entrarABandeja()
        esperarTexto("Elige un ticket de la lista")
        // No node reads Tickets in this layout; the detail side shows only a prompt to pick one.
        compose.onNodeWithText("Tickets").assertDoesNotExist()
        compose.onNode(hasText("Lucía Méndez", substring = true)).performClick()
        esperarTexto("#101 · Correo")
        // La lista sigue al lado del detalle.
        compose.onNodeWithText("Buscar tickets").assertExists()
        compose.onNodeWithText("Mensajes").performClick()
        esperarTexto("Elige una conversación")
        compose.onNodeWithText("Más").performClick()
        esperarTexto("Cerrar sesión")
        // On the Más tab the ticket list pane is gone.
        compose.onNodeWithText("Buscar tickets").assertDoesNotExist()
    }

    /** El aviso se ve por encima de la caja de respuesta del detalle, sin tapar sus botones. */
    @Test fun elAvisoNoTapaLaCajaDeRespuesta() {
        entrarABandeja()
        compose.onNode(hasText("Lucía Méndez", substring = true)).performClick()
        esperarTexto("#101 · Correo")
        compose.onNodeWithText("Respuesta al cliente…").performTextInput("Lo reviso ahora")
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Respuesta enviada por Correo")
        val aviso = compose.onNodeWithText("Respuesta enviada por Correo").fetchSemanticsNode().boundsInWindow
        val adjuntar = compose.onNodeWithContentDescription("Adjuntar archivo").fetchSemanticsNode().boundsInWindow
        // The notice must sit inside the window and end above the Adjuntar archivo button; both
        // bounds go into the failure message.
        assertTrue("$aviso / $adjuntar", aviso.top >= 0f && aviso.bottom <= adjuntar.top)
    }
}
