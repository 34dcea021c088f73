/*
 * Covers login, staying logged in across launches, and logout. entrar fills the login form; after
 * close, a fresh arrancar must skip that form using the stored session. A wrong password or a
 * server reseed returns the user to the login fields.
 */
package com.quadarix.atiende

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntradaTest : Escenario() {

    @Test fun entraSigueConSesionAlVolverYSale() {
        // vm.entrar recorta y pasa a minúsculas el correo.
        val primera = entrar("Ana@Ejemplo.test ", "clave-ana")
        esperarTexto("Lucía Méndez")
        primera.close()
        // Al volver a abrir, la cookie guardada entra directo a la bandeja.
        arrancar()
        esperarTexto("Lucía Méndez")
        compose.onNodeWithText("Ejemplo Soft").assertExists()
        // The absence of the Correo field shows the login screen was skipped.
        compose.onNodeWithText("Correo").assertDoesNotExist()
        compose.onNodeWithText("Más").performClick()
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Salir").performClick()
        esperarTexto("Correo")
    }

    @Test fun claveEquivocadaMuestraElMensajeDelServidor() {
        entrar(clave = "otra")
        esperarTexto("Correo o contraseña incorrectos.")
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test fun sesionQueElServidorTerminaVuelveALaEntrada() {
        val app = entrar()
        esperarTexto("Lucía Méndez")
        servidor.sembrar() // el servidor olvida las sesiones: la próxima petición recibe 401
        app.onActivity { a -> a.lifecycleScope.launch { a.vm.sondear() } }
        // After the 401 the app drops back to the login screen, found by its Correo field.
        esperarTexto("Correo")
    }
}
