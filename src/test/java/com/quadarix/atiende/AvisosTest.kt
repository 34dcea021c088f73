package com.quadarix.atiende

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.quadarix.atiende.notif.Revisor
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AvisosTest : Escenario() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun titulos() = avisos.map { it.extras.getString("android.title") }

    @Before fun permitirAvisos() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun sondear(s: androidx.test.core.app.ActivityScenario<MainActivity>) =
        s.onActivity { a -> a.lifecycleScope.launch { a.vm.sondear() } }

    @Test fun sondeoTraeMensajesYTicketsNuevosYEnSegundoPlanoNotifica() {
        val s = entrarABandeja()
        clienteEscribe(JSONObject().put("ticket", 101).put("texto", "Ya imprime, gracias"))
        sondear(s)
        esperarTexto("Nuevo mensaje de Lucía Méndez · #101")
        esperarTexto("Ya imprime, gracias")
        clienteEscribe(JSONObject().put("ch", "mail").put("who", "Nora Lis").put("sub", "Alta de usuario").put("texto", "Hola"))
        sondear(s)
        esperarTexto("Ticket nuevo de Nora Lis · #106")
        assertTrue(avisos.isEmpty())
        // En segundo plano, lo mismo llega como notificación.
        s.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        clienteEscribe(JSONObject().put("ticket", 102).put("texto", "¿Y la cotización?"))
        sondear(s)
        // Sin la app a la vista, Compose no mueve el hilo principal: se mueve a mano.
        val limite = System.currentTimeMillis() + 10_000
        while (avisos.isEmpty() && System.currentTimeMillis() < limite) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(listOf("Jorge Peña · #102"), titulos())
        assertEquals("tickets", avisos[0].channelId)
        // Al volver al primer plano sondea en el acto.
        clienteEscribe(JSONObject().put("ticket", 103).put("texto", "Ya entré a la VPN"))
        s.moveToState(Lifecycle.State.RESUMED)
        esperarTexto("Nuevo mensaje de Marta Gil · #103")
    }

    @Test fun respuestaPropiaNoAvisa() {
        val s = entrarABandeja()
        s.onActivity { a -> a.lifecycleScope.launch { a.vm.responder(103, false, "Ya quedó la VPN", emptyList()) } }
        esperarServidor { servidor.ticket(1, 103)!!.getJSONArray("msgs").length() == 3 }
        esperarTexto("Respuesta enviada por Telegram")
        sondear(s)
        compose.waitForIdle()
        compose.onNodeWithText("Nuevo mensaje", substring = true).assertDoesNotExist()
    }

    @Test fun revisionEnSegundoPlanoProgramadaYCanceladaAlSalir() {
        entrarABandeja()
        val wm = WorkManager.getInstance(app)
        esperarServidor { wm.getWorkInfosForUniqueWork("revisar").get().any { it.state == WorkInfo.State.ENQUEUED } }
        compose.onNodeWithText("Más").performClick()
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.onNodeWithText("Salir").performClick()
        esperarTexto("Correo")
        esperarServidor { wm.getWorkInfosForUniqueWork("revisar").get().all { it.state == WorkInfo.State.CANCELLED } }
    }

    private fun revisar(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<Revisor>(app).build().doWork() }

    @Test fun revisorNotificaLoNuevoQueEsMioOSinAsignar() {
        entrarABandeja().close()
        assertEquals(ListenableWorker.Result.success(), revisar())
        assertTrue(avisos.isEmpty())
        clienteEscribe(JSONObject().put("ticket", 102).put("texto", "¿Siguen ahí?"))   // sin asignar
        clienteEscribe(JSONObject().put("ticket", 103).put("texto", "Gracias"))        // de Beto
        servidor.escribirEnChat(1, "general", "u2", "Reunión a las 5")
        assertEquals(ListenableWorker.Result.success(), revisar())
        assertEquals(setOf("Jorge Peña · #102", "# General"), titulos().toSet())
        // La marca avanzó: lo mismo no vuelve a notificar.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        assertEquals(ListenableWorker.Result.success(), revisar())
        assertTrue(avisos.isEmpty())
    }

    @Test fun revisorSinSesionTerminaYSinServidorReintenta() {
        assertEquals(ListenableWorker.Result.success(), revisar())
        entrarABandeja().close()
        servidor.parar()
        try {
            assertEquals(ListenableWorker.Result.retry(), revisar())
        } finally { reiniciarServidor() }
    }

    @Test fun notificacionAbreSuTicketEnFrioYConLaAppAbierta() {
        entrarABandeja().close()
        val s = arrancar(Intent(app, MainActivity::class.java).putExtra("ticket", 101))
        esperarTexto("#101 · Correo")
        s.onActivity { a -> InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, Intent().putExtra("ticket", 103)) }
        esperarTexto("#103 · Telegram")
        s.onActivity { a -> InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, Intent()) }
        compose.waitForIdle()
        compose.onNodeWithText("#103 · Telegram").assertExists()
    }
}
