/*
 * Covers replying on a ticket: quick replies, attachments from the file picker and the camera, and
 * internal notes. It also covers phone tickets that only take notes, failed sends and their retry,
 * and the remote support session with its timer. Pickers are answered by responder, which takes
 * the activity most recently started for a result and hands it a result intent, as the system
 * would. Checks read the newest message of a ticket on the stub server through ultimo, so they see
 * what the app actually sent.
 */
package com.quadarix.atiende

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RespuestaTest : Escenario() {

    /**
     * Opens a ticket by its client name and waits for the header with number and channel,
     * confirming the detail is shown.
     */
    private fun abrir(app: ActivityScenario<MainActivity>, cliente: String, cabecera: String) {
        compose.onNode(hasText(cliente, substring = true)).performClick()
        esperarTexto(cabecera)
    }

    /**
     * Takes the last entry of the ticket's msgs array; an empty array would index -1 and throw.
     */
    private fun ultimo(num: Int) = servidor.ticket(1, num)!!.getJSONArray("msgs").let { it.getJSONObject(it.length() - 1) }

    /** El sistema devuelve [datos] a la última actividad pedida con resultado. */
    private fun responder(app: ActivityScenario<MainActivity>, datos: (Intent) -> Intent?) = app.onActivity { a ->
        val pedido = shadowOf(a).nextStartedActivityForResult
        // The result code is RESULT_OK in every call; the lambda gets the request intent so it can
        // read extras such as the camera's output URI, and returning null sends no data.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, datos(pedido.intent))
    }

    @Test fun respuestaConRapidaArchivoYFoto() {
        val app = entrarABandeja()
        abrir(app, "Lucía Méndez", "#101 · Correo")
        compose.onNodeWithText("⚡ Saludo").performClick()
        compose.onNodeWithText("Hola Lucía, gracias por escribirnos.").assertExists()
        compose.onNodeWithContentDescription("Adjuntar archivo").performClick()
        responder(app) { _ ->
            val a = org.robolectric.RuntimeEnvironment.getApplication()
            // The file sits in the cache under adjuntos so the app's file provider authority can
            // produce a content URI for it.
            val f = File(a.cacheDir, "adjuntos/informe.txt").apply { parentFile!!.mkdirs(); writeText("registro del equipo") }
            Intent().setData(FileProvider.getUriForFile(a, "com.quadarix.atiende.archivos", f))
        }
        esperarTexto("informe.txt")
        compose.onNodeWithContentDescription("Tomar foto").performClick()
        responder(app) { pedido ->
            @Suppress("DEPRECATION") val destino = pedido.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "fotos/" + destino.lastPathSegment).writeBytes(ByteArray(300) { 7 })
            null
        }
        // The photo appears as a pending attachment whose name begins with foto-.
        esperarTexto("foto-")
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Respuesta enviada por Correo")
        val m = ultimo(101)
        assertEquals("out", m.getString("d"))
        assertEquals("enviado", m.getString("ss"))
        assertEquals("Hola Lucía, gracias por escribirnos.", m.getString("x"))
        // The first attachment keeps its file name in n, and the photo is tagged img in k.
        assertEquals(listOf("informe.txt", "img"), listOf(m.getJSONArray("f").getJSONObject(0).getString("n"), m.getJSONArray("f").getJSONObject(1).getString("k")))
        // Con el aviso aún a la vista, la caja y Enviar siguen a mano.
        assertTrue(compose.onNodeWithText("Respuesta enviada por Correo").fetchSemanticsNode().boundsInWindow.top >= 0f)
        compose.onNodeWithText("Nota interna").performClick()
        compose.onNodeWithText("Nota para tu equipo…").performTextInput("Llamar el lunes")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // A note is stored as a message with direction note instead of out.
        esperarServidor { ultimo(101).getString("d") == "note" }
    }

    @Test fun notaInternaYTicketTelefonicoSoloNota() {
        val app = entrarABandeja()
        abrir(app, "Marta Gil", "#103 · Telegram")
        compose.onNodeWithText("Nota interna").performClick()
        compose.onNodeWithText("Nota para tu equipo…").performTextInput("Revisar la clave de la VPN")
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Nota guardada")
        assertEquals("note", ultimo(103).getString("d"))
        compose.onNodeWithContentDescription("Volver").performClick()
        abrir(app, "Rosa Vidal", "#105 · Teléfono")
        // On a phone ticket the reply mode is not offered and the composer only writes notes.
        compose.onNodeWithText("Ticket telefónico: lo que escribas queda como nota").assertExists()
        compose.onNodeWithText("Responder al cliente").assertDoesNotExist()
        compose.onNodeWithText("Nota para tu equipo…").performTextInput("Se reinició el servidor")
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Nota guardada")
        assertEquals("note", ultimo(105).getString("d"))
    }

    @Test fun respuestaFallidaSeReintenta() {
        val app = entrarABandeja()
        abrir(app, "Jorge Peña", "#102 · WhatsApp")
        compose.onNodeWithText("Respuesta al cliente…").performTextInput("Te mando la cotización")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // The server marks this reply as falló, and the UI offers a retry.
        esperarTexto("No salió")
        compose.onNodeWithText("Reintentar").assertExists()
        assertEquals("falló", ultimo(102).getString("ss"))
        // El cliente escribe por WhatsApp: el ticket ya tiene id de canal.
        clienteEscribe(JSONObject().put("ticket", 102).put("chid", "wa-5512345678").put("texto", "Aquí sigo"))
        // Index 1 is still the failed reply, with id 2; the retry must turn that same entry to
        // enviado rather than add a new one.
        val id = servidor.ticket(1, 102)!!.getJSONArray("msgs").getJSONObject(1).getInt("id")
        compose.onNodeWithText("Reintentar").performClick()
        esperarServidor { servidor.ticket(1, 102)!!.getJSONArray("msgs").getJSONObject(1).getString("ss") == "enviado" }
        assertEquals(2, id)
        // The delivered reply now shows the check mark.
        esperarTexto("· ✓")
    }

    @Test fun sesionDeSoporteConCronometroYNota() {
        val app = entrarABandeja()
        abrir(app, "Lucía Méndez", "#101 · Correo")
        // The client's hours bank is shown with the hours left.
        compose.onNodeWithText("Bolsa de horas · 6 h restantes").assertExists()
        compose.onNodeWithText("🧑‍💻 Soporte remoto").performClick()
        esperarTexto("Terminar")
        compose.onNodeWithText("Al terminar se descuenta de su bolsa de horas").assertExists()
        // Starting a session writes a message into the ticket whose text includes inició soporte
        // remoto.
        assertTrue(ultimo(101).getString("x").contains("inició soporte remoto"))
        compose.onNodeWithContentDescription("Volver").performClick()
        // El cronómetro de la barra lleva de vuelta al ticket.
        esperarTexto("#101 ")
        compose.onNodeWithText("#101 ").performClick()
        esperarTexto("#101 · Correo")
        compose.onNodeWithText("¿Qué se hizo? (opcional)").performTextInput("Se reinstaló el controlador")
        compose.onNodeWithText("Terminar").performClick()
        esperarTexto("🧑‍💻 Soporte remoto")
        val x = ultimo(101).getString("x")
        // Ending logs a message with terminó soporte remoto, and it ends with the optional note
        // typed before.
        assertTrue(x, x.contains("terminó soporte remoto") && x.endsWith("Se reinstaló el controlador"))
    }

    @Test fun unaSesionALaVezYLasDeOtros() {
        val app = entrarABandeja()
        abrir(app, "Lucía Méndez", "#101 · Correo")
        compose.onNodeWithText("🧑‍💻 Soporte remoto").performClick()
        esperarTexto("Terminar")
        compose.onNodeWithContentDescription("Volver").performClick()
        abrir(app, "Marta Gil", "#103 · Telegram")
        // Only one session may be open at a time, so another ticket names the one you have open
        // and shows the agent attending it.
        esperarTexto("Tienes un soporte abierto en el ticket #101")
        compose.onNodeWithText("● Beto atiende este ticket").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        abrir(app, "Lucía Méndez", "#101 · Correo")
        // Cancelling logs canceló el soporte remoto and brings back the start button.
        compose.onNodeWithText("Cancelar").performClick()
        esperarTexto("🧑‍💻 Soporte remoto")
        assertTrue(ultimo(101).getString("x").contains("canceló el soporte remoto"))
    }
}
