package com.quadarix.atiende

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest : Escenario() {
    @Test fun arrancaSinSesionEnLaPantallaDeEntrada() {
        servidor
        arrancar()
        esperarTexto("Correo")
        compose.onNodeWithText("Correo").assertIsDisplayed()
        compose.onNodeWithText("Contraseña").assertIsDisplayed()
        compose.onNodeWithText("Entrar").assertIsNotEnabled()
    }
}
