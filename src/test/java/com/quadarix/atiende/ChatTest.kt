/*
 * Exercises team chat: the Mensajes badge, opening a channel, sending text and a file, starting
 * direct messages, in-app notices and the unread count. New messages are fed to the app by writing
 * to the stub server with escribirEnChat and then calling vm.sondear on the activity's scope.
 * Results are verified through the chat documents read by msgs and through the user preferences on
 * the server. The last test skips the UI and calls noLeidos on the view model directly, swapping
 * vm.usuario to change the read marks and the current user.
 */
package com.quadarix.atiende

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest : Escenario() {

    /**
     * Reads the message array of a chat document in company 1; the double bang makes a missing
     * chat fail the test at once.
     */
    private fun msgs(id: String) = servidor.documento(1, "chats", id)!!.getJSONArray("msgs")

    @Test fun listaConNoLeidosYConversacionConTextoYArchivo() {
        val app = entrarABandeja()
        // 2 sin leer en # General y 1 en el directo con Beto.
        compose.onNode(hasText("3") and hasAnyAncestor(hasAnyChild(hasText("Mensajes"))), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Mensajes").performClick()
        esperarTexto("# General")
        compose.onNode(hasText("# General", substring = true) and hasClickAction()).performClick()
        esperarTexto("Hoy cubro la tarde.")
        compose.onNodeWithText("↪ Buenos días, equipo").assertExists()
        // Abrir la conversación la marca leída en el servidor.
        esperarServidor { servidor.preferencias("u1").optJSONObject("reads")?.optInt("general") == 2 }
        compose.onNodeWithText("Mensaje…").performTextInput("Voy en camino")
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperarServidor { msgs("general").length() == 3 }
        val m = msgs("general").getJSONObject(2)
        assertEquals(listOf("u1", "Voy en camino"), listOf(m.getString("a"), m.getString("x")))
        // The timestamp must parse as an ISO date-time with offset, so the stored value carries a
        // zone offset, not a bare local time.
        assertNotNull(java.time.OffsetDateTime.parse(m.getString("ts")))
        esperarTexto("Voy en camino")
        compose.onNodeWithContentDescription("Adjuntar").performClick()
        // Writes a file in the cache under adjuntos so the file provider can give a content URI
        // for it, then answers the picker started by Adjuntar, as the system would.
        app.onActivity { a ->
            val f = File(a.cacheDir, "adjuntos/turnos.pdf").apply { parentFile!!.mkdirs(); writeText("turnos") }
            val pedido = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(a, "com.quadarix.atiende.archivos", f)))
        }
        // The attachment goes out as a fourth message whose f array lists the file, with its name
        // in n.
        esperarServidor { msgs("general").length() == 4 }
        assertEquals("turnos.pdf", msgs("general").getJSONObject(3).getJSONArray("f").getJSONObject(0).getString("n"))
        esperarTexto("turnos.pdf")
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("# General")
        // Opening general marked its two messages read, so the badge no longer shows 3.
        compose.onNode(hasText("3") and hasAnyAncestor(hasAnyChild(hasText("Mensajes"))), useUnmergedTree = true).assertDoesNotExist()
    }

    @Test fun mensajeDirectoNuevoOExistente() {
        entrarABandeja()
        compose.onNodeWithText("Mensajes").performClick()
        esperarTexto("Escribir a un compañero")
        compose.onNodeWithText("Carla Núñez").performClick()
        // El id lo derivan igual los dos lados: los dos ids ordenados.
        esperarServidor { servidor.documento(1, "chats", "dm-u1-u3") != null }
        esperarTexto("Mensaje…")
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Escribir a un compañero")
        // Con Beto ya existe: se abre sin crear otro.
        compose.onAllNodesWithText("Beto Salas")[1].performClick()
        esperarTexto("¿Puedes revisar el #101?")
    }

    @Test fun chatAbiertoNoAvisaYAlSalirSi() {
        val app = entrarABandeja()
        compose.onNodeWithText("Mensajes").performClick()
        compose.onNode(hasText("# General", substring = true) and hasClickAction()).performClick()
        esperarTexto("Hoy cubro la tarde.")
        servidor.escribirEnChat(1, "general", "u2", "¿Alguien vio el #102?")
        app.onActivity { a -> a.lifecycleScope.launch { a.vm.sondear() } }
        esperarTexto("¿Alguien vio el #102?")
        // While general is open, a new message in it shows inline and raises no 💬 notice.
        compose.onNodeWithText("💬", substring = true).assertDoesNotExist()
        // El aviso de otra conversación no tapa la caja ni Enviar del chat abierto.
        servidor.escribirEnChat(1, "dm-u1-u2", "u2", "¿Comemos?")
        app.onActivity { a -> a.lifecycleScope.launch { a.vm.sondear() } }
        // A message in a different conversation does raise the notice, with the sender's short
        // name and the text.
        esperarTexto("💬 Beto: ¿Comemos?")
        compose.onNodeWithText("Mensaje…").performTextInput("Voy en camino")
        compose.onNodeWithContentDescription("Enviar").performClick()
        esperarServidor { msgs("general").length() == 4 }
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Escribir a un compañero")
        servidor.escribirEnChat(1, "general", "u2", "Ya quedó")
        app.onActivity { a -> a.lifecycleScope.launch { a.vm.sondear() } }
        // After leaving the chat, a new message in general raises the notice again.
        esperarTexto("💬 Beto: Ya quedó")
    }

    @Test fun noLeidosCuentaDesdeLoLeidoYSinLosPropios() {
        val app = entrarABandeja()
        app.onActivity { a ->
            val vm = a.vm
            // Runs on the activity's thread; general starts with two messages counted unread for
            // u1.
            val c = vm.chats.first { it.id == "general" }
            assertEquals(2, vm.noLeidos(c))
            // With reads.general at 1, only messages after the first count: 2 messages minus 1
            // read leaves 1.
            vm.usuario = vm.usuario!!.copy(prefs = org.json.JSONObject("""{"reads":{"general":1}}"""))
            assertEquals(1, vm.noLeidos(c))
            // With user u3 and empty prefs nothing is read, but u3's own message is excluded,
            // leaving 1 of the 2.
            vm.usuario = vm.usuario!!.copy(id = "u3", prefs = org.json.JSONObject())
            // Los propios no cuentan: de los dos, uno es de u3.
            assertEquals(1, vm.noLeidos(c))
        }
    }
}
