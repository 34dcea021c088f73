/*
 * Tests the Más screen and fingerprint unlock. The first test changes presence, follows the web
 * link and switches company. It then checks that the choice survives a restart and that a failed
 * switch with the server stopped keeps the old company. Its finally block restarts the server on
 * the same port so the next tests reach it again. The other tests drive the biometric prompt
 * through the Sensor helper, and read or set the stored flags directly through Biometria.
 */
package com.quadarix.atiende

import android.content.Intent
import androidx.biometric.BiometricPrompt
import androidx.biometric.Sensor
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quadarix.atiende.ui.Biometria
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MasTest : Escenario() {
    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun perfilPresenciaEmpresaYEnlace() {
        val s = entrarABandeja()
        compose.onNodeWithText("Más").performClick()
        esperarTexto("Agente en Ejemplo Soft")
        compose.onNodeWithText("ana@ejemplo.test").assertExists()
        compose.onNodeWithText("Ausente").performClick()
        esperarTexto("Tu estado: Ausente")
        // The Ausente choice is stored on the server as away under pres in the user's preferences.
        assertEquals("away", servidor.preferencias("u1").getString("pres"))
        compose.onNodeWithText("soporte.example").performClick()
        // Takes the first started activity with a view action, skipping any other activities
        // recorded before it.
        val web = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://soporte.example/app", web.dataString)
        compose.onNodeWithText("Cambiar empresa").performClick()
        compose.onNodeWithText("Soporte Norte").performClick()
        esperarTexto("Cambiaste a Soporte Norte")
        compose.onNodeWithText("Bandeja").performClick()
        esperarTexto("Hotel Norte")
        // La empresa elegida sobrevive a un reinicio.
        s.close()
        arrancar()
        esperarTexto("Hotel Norte")
        // Sin servidor, el cambio no se da: queda el error y la empresa de antes.
        servidor.parar()
        try {
            compose.onNodeWithText("Más").performClick()
            compose.onNodeWithText("Cambiar empresa").performClick()
            compose.onNodeWithText("Ejemplo Soft").performClick()
            esperarTexto("Sin conexión con el servidor")
            // The profile still places the agent in Soporte Norte, so the failed switch left the
            // local state untouched.
            compose.onNodeWithText("en Soporte Norte", substring = true).assertExists()
        } finally { reiniciarServidor() }
    }

    @Test fun huellaSeOfreceUnaVezYDesbloqueaAlArrancar() {
        val s = entrar()
        esperarTexto("Acceso más rápido")
        compose.onNodeWithText("Activar").performClick()
        // Sensor.reconoce completes the prompt successfully, which turns fingerprint on and leads
        // to the inbox.
        s.onActivity { Sensor.reconoce(it) }
        esperarTexto("Lucía Méndez")
        assertTrue(Biometria.activa(app))
        s.close()
        val otra = arrancar()
        esperarTexto("Usar contraseña")
        // A lockout error shows its message with a retry action; that label starts with two
        // spaces, so it is matched with them.
        otra.onActivity { Sensor.falla(it, BiometricPrompt.ERROR_LOCKOUT, "Demasiados intentos") }
        esperarTexto("Demasiados intentos")
        compose.onNodeWithText("  Reintentar").performClick()
        otra.onActivity { Sensor.reconoce(it) }
        esperarTexto("Lucía Méndez")
        compose.onNodeWithText("Acceso más rápido").assertDoesNotExist()
    }

    @Test fun ahoraNoSoloMarcaPreguntadaYUsarContrasenaCierraLaSesion() {
        // entrarABandeja presses Ahora no, which marks the offer as asked without enabling
        // fingerprint.
        entrarABandeja().close()
        assertTrue(Biometria.preguntada(app))
        assertFalse(Biometria.activa(app))
        // Enabling the flag directly makes the next launch show the fingerprint gate.
        Biometria.activar(app, true)
        arrancar()
        esperarTexto("Usar contraseña")
        compose.onNodeWithText("Usar contraseña").performClick()
        esperarTexto("Correo")
        // Taking the password path clears the flag and ends the stored session, so the next launch
        // goes straight to the login form.
        assertFalse(Biometria.activa(app))
        // Sin sesión guardada: al volver a abrir pide la contraseña.
        arrancar()
        esperarTexto("Correo")
    }
}
