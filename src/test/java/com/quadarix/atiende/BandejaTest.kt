/*
 * Drives the inbox end to end against the stub server, which Escenario reseeds before each test.
 * Every test logs in through entrarABandeja, then acts on Compose nodes found by text or content
 * description. Each checks either the rendered text or the ticket documents stored on the server.
 * Server state is read through servidor.ticket and changed through servidor.borrarTicket.
 * View-model calls such as abrirAdjunto and sondear are launched on the activity's lifecycleScope
 * so they run inside the live activity.
 */
package com.quadarix.atiende

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BandejaTest : Escenario() {

    /**
     * Counts semantics nodes by substring, so a name inside a longer row label still counts; zero
     * means the row is not rendered under the current filter.
     */
    private fun visibles(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size

    @Test fun listaFiltrosBusquedaYContador() {
        entrarABandeja()
        // Abiertos por defecto: 101, 102, 103 y 105; el 104 está resuelto.
        esperarTexto("Lucía Méndez")
        assertEquals(0, visibles("Pablo Ortiz"))
        compose.onNodeWithText("Míos · 2").assertExists()
        compose.onNodeWithText("Vencidos · 1").assertExists()
        // El contador de la pestaña: abiertos sin leer (101 y 102).
        compose.onNode(hasText("2") and hasAnyAncestor(hasAnyChild(hasText("Bandeja"))), useUnmergedTree = true).assertExists()
        // Each filter chip carries its count in the label, so clicking "Sin asignar · 1" checks
        // the count and that the list narrows to that one ticket.
        compose.onNodeWithText("Sin asignar · 1").performClick()
        esperarTexto("Jorge Peña")
        assertEquals(0, visibles("Lucía Méndez"))
        compose.onNodeWithText("Todos · 5").performClick()
        compose.onNodeWithText("Buscar tickets").performTextInput("vpn")
        esperarTexto("Marta Gil")
        assertEquals(0, visibles("Lucía Méndez"))
        // The field is found by its set-text action rather than by its label text, and its content
        // is replaced rather than appended to, so "vpn" does not linger.
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        esperarTexto("No hay tickets con este filtro.")
    }

    @Test fun abrirMarcaLeidoCambiaEstadoYResuelve() {
        entrarABandeja()
        compose.onNode(hasText("Lucía Méndez", substring = true)).performClick()
        esperarTexto("#101 · Correo")
        // Opening the ticket clears its unread flag on the server; the test polls the stored
        // document because the header can show before that write lands.
        esperarServidor { !servidor.ticket(1, 101)!!.getBoolean("unread") }
        compose.onNodeWithText("Abierto").performClick()
        compose.onNodeWithText("Esperando al cliente").performClick()
        esperarTexto("#101 → Esperando al cliente")
        assertEquals("Esperando al cliente", servidor.ticket(1, 101)!!.getString("st"))
        compose.onNodeWithContentDescription("Resolver").performClick()
        esperarTexto("Ticket #101 resuelto")
        assertEquals("Resuelto", servidor.ticket(1, 101)!!.getString("st"))
        // Once a ticket is resolved, the Resolver action is no longer offered.
        compose.onNodeWithContentDescription("Resolver").assertDoesNotExist()
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Buscar tickets")
    }

    @Test fun adjuntoConMiniaturaSeAbreConElSistema() {
        entrarABandeja()
        compose.onNode(hasText("Jorge Peña", substring = true)).performClick()
        // La miniatura aparece cuando vm.archivo descargó la imagen.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("foto-mostrador.png")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("foto-mostrador.png").performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Antes pudo pedirse el permiso de notificaciones; se busca el selector del sistema.
        var elegir: Intent? = null
        // Drains the activities recorded by the shadow application until a chooser turns up,
        // retrying within the wait since it may start after the click returns.
        compose.waitUntil(10_000) { elegir = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; elegir != null }
        @Suppress("DEPRECATION") val ver = elegir!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a view intent whose URI comes from the app's file provider authority
        // under adjuntos, carrying the image MIME type.
        assertEquals("content://com.quadarix.atiende.archivos/adjuntos/foto-mostrador.png", ver.data.toString())
        assertEquals("image/png", ver.type)
    }

    @Test fun adjuntoQueNoSeDescargaAvisa() {
        val app = entrarABandeja()
        app.onActivity { a -> a.lifecycleScope.launch {
            // Calls abrirAdjunto directly, without the UI, with an Archivo the server cannot
            // serve, so the download fails and the message naming the file must appear.
            com.quadarix.atiende.ui.abrirAdjunto(a.vm, com.quadarix.atiende.net.Archivo("nada", "informe.pdf", "doc", "1 KB"), a)
        } }
        esperarTexto("No se pudo descargar «informe.pdf»")
    }

    @Test fun ticketQueSaleDeLaListaCierraSuPantalla() {
        val app = entrarABandeja()
        compose.onNode(hasText("Jorge Peña", substring = true)).performClick()
        esperarTexto("#102 · WhatsApp")
        // Deleting ticket 102 on the server and then polling with sondear makes it leave the list;
        // its open detail screen must close and return to the list.
        servidor.borrarTicket(1, 102)
        app.onActivity { a -> a.lifecycleScope.launch { a.vm.sondear() } }
        esperarTexto("Buscar tickets")
        assertEquals(0, visibles("Jorge Peña"))
    }
}
