package com.quadarix.atiende

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ActivityScenario

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest : Escenario() {
    private val app get() = RuntimeEnvironment.getApplication()

    // Robolectric no devuelve este permiso a su valor entre pruebas.
    @Before fun sinPermisoParaInstalar() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    /** Espera a que la app pase al sistema un intent con [accion]. */
    private fun iniciada(s: ActivityScenario<MainActivity>, accion: String): Intent? {
        var i: Intent? = null
        compose.waitUntil(10_000) {
            s.onActivity { i = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == accion } }
            i != null
        }
        return i
    }

    @Test fun versionNuevaSeDescargaYPasaAlInstalador() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        servidor.publicarVersion(3, "1.2.0", "Respuestas más rápidas", false)
        val s = arrancar()
        esperarTexto("Nueva versión 1.2.0")
        compose.onNodeWithText("Respuestas más rápidas").assertExists()
        compose.onNodeWithText("Actualizar").performClick()
        val instalar = iniciada(s, Intent.ACTION_VIEW)!!
        assertEquals("application/vnd.android.package-archive", instalar.type)
        assertEquals("content://com.quadarix.atiende.archivos/actualizaciones/atiende-3.apk", instalar.dataString)
    }

    @Test fun sinPermisoAbreAjustesEInstalaAlVolver() {
        servidor.publicarVersion(3, "1.2.0", "", false)
        val s = arrancar()
        esperarTexto("Nueva versión 1.2.0")
        compose.onNodeWithText("Actualizar").performClick()
        val ajustes = iniciada(s, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)!!
        assertEquals("package:com.quadarix.atiende", ajustes.dataString)
        esperarTexto("Autoriza a Atiende a instalar actualizaciones")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // El usuario vuelve de los ajustes: la actividad se pausa y se reanuda.
        s.moveToState(Lifecycle.State.STARTED)
        s.moveToState(Lifecycle.State.RESUMED)
        // Al reanudarse, el archivo descargado pasa al instalador.
        assertEquals("application/vnd.android.package-archive", iniciada(s, Intent.ACTION_VIEW)!!.type)
    }

    @Test fun mismaVersionNadaYDespuesLaOculta() {
        arrancar()
        esperarTexto("Correo")
        compose.onNodeWithText("Nueva versión", substring = true).assertDoesNotExist()
        servidor.publicarVersion(3, "1.2.0", "", false)
        val s = arrancar()
        esperarTexto("Nueva versión 1.2.0")
        compose.onNodeWithText("Después").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Nueva versión 1.2.0").assertDoesNotExist()
        s.close()
    }

    @Test fun obligatoriaNoSeDescartaYUnaDescargaFallidaSeReintenta() {
        servidor.publicarVersion(4, "2.0.0", "", true)
        val s = arrancar()
        esperarTexto("Nueva versión 2.0.0")
        compose.onNodeWithText("Después").assertDoesNotExist()
        // Mientras tanto se publica otra: el paquete ofrecido ya no está.
        servidor.publicarVersion(5, "2.0.1", "", true)
        compose.onNodeWithText("Actualizar").performClick()
        esperarTexto("No se pudo descargar la actualización")
        servidor.publicarVersion(4, "2.0.0", "", true)
        compose.onNodeWithText("Actualizar").performClick()
        iniciada(s, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)!!
    }
}
