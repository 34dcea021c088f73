// Arranque de la app en su anfitrión, Robolectric: levanta el servidor de stubs/, abre MainActivity
// con el intent del lanzador, como el sistema, e imprime lo que muestra la pantalla. Con
// -Datiende.correo y -Datiende.clave entra con ese usuario antes de imprimir.
package stubs

import android.content.Intent
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.quadarix.atiende.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class Arranque {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun arrancar() {
        val servidor = ServidorAtiende(System.getProperty("atiende.puerto")?.toInt() ?: 0)
        System.setProperty("atiende.url", servidor.url)
        println("Servidor de stubs/ en ${servidor.url}")
        Sistema.iniciarProceso()
        val app = RuntimeEnvironment.getApplication()
        val lanzador = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(lanzador).use {
            val hay = { t: String -> compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(20_000) { hay("Correo") || hay("Bandeja") }
            val correo = System.getProperty("atiende.correo")
            if (correo != null && hay("Correo")) {
                compose.onNodeWithText("Correo").performTextInput(correo)
                compose.onNodeWithText("Contraseña").performTextInput(System.getProperty("atiende.clave", ""))
                compose.onNodeWithText("Entrar").performClick()
                compose.waitUntil(20_000) { hay("Bandeja") || hay("incorrect") }
            }
            compose.waitForIdle()
            println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        }
        servidor.parar()
    }
}
