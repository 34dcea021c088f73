package com.quadarix.atiende

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest : Escenario() {
    @Test fun arrancaSinSesionEnLaPantallaDeEntrada() {
        servidor
        val s = arrancar()
        esperarTexto("Correo")
        // Al girar, la actividad nueva reemplaza al observador de primer plano de la anterior.
        val observadores = { (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount }
        val antes = observadores()
        s.recreate()
        esperarTexto("Correo")
        assertEquals(antes, observadores())
        compose.onNodeWithText("Correo").assertIsDisplayed()
        compose.onNodeWithText("Contraseña").assertIsDisplayed()
        compose.onNodeWithText("Entrar").assertIsNotEnabled()
    }
}
