package com.quadarix.atiende

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        compose.onNodeWithText("Tickets").assertDoesNotExist()
        compose.onNode(hasText("Lucía Méndez", substring = true)).performClick()
        esperarTexto("#101 · Correo")
        // La lista sigue al lado del detalle.
        compose.onNodeWithText("Buscar tickets").assertExists()
        compose.onNodeWithText("Mensajes").performClick()
        esperarTexto("Elige una conversación")
        compose.onNodeWithText("Más").performClick()
        esperarTexto("Cerrar sesión")
        compose.onNodeWithText("Buscar tickets").assertDoesNotExist()
    }
}
