package com.quadarix.atiende

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.LooperMode
import stubs.ServidorAtiende
import stubs.Sistema

/** Base de las pruebas: el servidor de stubs/ sembrado de nuevo y la app arrancada como la arranca el sistema. */
@LooperMode(LooperMode.Mode.PAUSED)
abstract class Escenario {
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()
    private val abiertas = ArrayList<ActivityScenario<MainActivity>>()

    @Before fun prepararServidor() {
        servidor.sembrar()
        Sistema.iniciarProceso()
    }

    @After fun cerrar() = abiertas.forEach { it.close() }

    fun arrancar(intent: android.content.Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { abiertas.add(it) }

    fun esperarTexto(texto: String, ms: Long = 10_000) = try {
        compose.waitUntil(ms) { compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(99)); throw e }

    /** Entra con un usuario de la semilla desde la pantalla de inicio. */
    fun entrar(correo: String = "ana@ejemplo.test", clave: String = "clave-ana"): ActivityScenario<MainActivity> {
        val s = arrancar()
        esperarTexto("Correo")
        compose.onNodeWithText("Correo").performTextInput(correo)
        compose.onNodeWithText("Contraseña").performTextInput(clave)
        compose.onNodeWithText("Entrar").performClick()
        return s
    }

    /** Entra, deja la oferta de huella para después y espera la bandeja. */
    fun entrarABandeja(correo: String = "ana@ejemplo.test", clave: String = "clave-ana"): ActivityScenario<MainActivity> {
        val s = entrar(correo, clave)
        esperarTexto("Ahora no")
        compose.onNodeWithText("Ahora no").performClick()
        esperarTexto("Ejemplo Soft")
        return s
    }

    /** Espera a que el servidor de stubs/ cumpla una condición. */
    fun esperarServidor(ms: Long = 10_000, cond: () -> Boolean) = compose.waitUntil(ms, cond)

    /** Un cliente escribe por el canal de la empresa 1 (la ruta del servidor de stubs/ para eso). */
    fun clienteEscribe(cuerpo: org.json.JSONObject) {
        val c = java.net.URL(servidor.url + "/api/canal/1").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        check(c.responseCode == 200)
    }

    companion object {
        private var actual: ServidorAtiende? = null
        val servidor: ServidorAtiende
            get() = actual ?: ServidorAtiende().also { actual = it; System.setProperty("atiende.url", it.url) }

        /** Vuelve a levantar el servidor, en el mismo puerto, tras pararlo. */
        fun reiniciarServidor() { actual = ServidorAtiende(servidor.puerto) }
    }
}
