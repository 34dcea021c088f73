package com.quadarix.atiende.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.quadarix.atiende.ui.theme.bosque
import com.quadarix.atiende.ui.theme.menta

// Desbloqueo con huella o rostro (o el PIN / patrón del celular). Si no quieren biometría, pueden
// entrar por contraseña. Es opcional: se ofrece activarla una sola vez.
object Biometria {

    /**
     * The stored choices live under these names, so renaming the file or the keys makes the app
     * forget them.
     */
    private const val PREFS = "ui_config"
    private const val KEY_ACTIVA = "biometria_activa"
    private const val KEY_PREGUNTADA = "biometria_preguntada"

    fun activar(c: Context, on: Boolean) {
        // edit {} uses apply, so the write finishes in the background and does not block the UI.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean(KEY_ACTIVA, on) }
    }

    fun marcarPreguntada(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean(KEY_PREGUNTADA, true) }

    // Pide la huella/rostro (con el PIN/patrón del celular como respaldo). Llama a onOk si la reconoce,
    // o a onError(mensaje) si no (cancelar, no reconocer, sin biometría). Reutilizable: lo usa tanto la
    // pantalla de desbloqueo como el diálogo para activarla.
    fun pedir(c: Context, titulo: String, onOk: () -> Unit, onError: (String) -> Unit) {
        // BiometricPrompt needs a FragmentActivity, so any other Context, including a wrapper
        // around one, goes straight to onError.
        if (c !is FragmentActivity) { onError("Esta pantalla no admite desbloqueo con huella o rostro."); return }
        val m = BiometricManager.from(c)
        // With DEVICE_CREDENTIAL allowed, the PIN or pattern stands in when no biometric is
        // enrolled, and the prompt must have no negative button.
        val auth = BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Any result other than success, such as missing hardware, nothing enrolled or a pending
        // update, reports the same message.
        if (m.canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            onError("No hay huella ni rostro configurados en este celular."); return
        }
        val prompt = BiometricPrompt(c, ContextCompat.getMainExecutor(c),
            object : BiometricPrompt.AuthenticationCallback() {
                // onAuthenticationFailed is not overridden, so an unrecognized finger or face
                // keeps the prompt open. Only a final error, such as cancel or lockout, reaches
                // onError.
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onOk()
                override fun onAuthenticationError(code: Int, msg: CharSequence) = onError(msg.toString())
            })
        // No negative button is set because the builder rejects one together with
        // DEVICE_CREDENTIAL.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(titulo).setAllowedAuthenticators(auth).build())
    }
}

// Pantalla de desbloqueo. Pide la huella/rostro automáticamente; si falla o se cancela, muestra el
// error y el botón para reintentar, y tiene un acceso chiquito para usar la contraseña. NO es
// cancelable con "atrás".
@Composable
fun BloqueoScreen(onDesbloquear: () -> Unit, onUsarContrasena: () -> Unit) {
    val c = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    // The error text is cleared before unlocking so a stale message does not remain once the check
    // succeeds.
    val pedir = { Biometria.pedir(c, "Desbloquear Atiende", { error.value = null; onDesbloquear() }, { error.value = it }) }
    // Se pide una sola vez al entrar a la pantalla.
    LaunchedEffect(Unit) { pedir() }
    // No cancelable: al pulsar "atrás" la app va a segundo plano, no se cierra.
    val irAtras = remember(c) { { (c as? FragmentActivity)?.moveTaskToBack(true); Unit } }
    // BackHandler takes "back" from the activity while this screen is shown. Without it the user
    // could skip the lock.
    BackHandler(onBack = irAtras)

    Surface(modifier = Modifier.fillMaxSize(), color = bosque) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Filled.MarkEmailUnread, contentDescription = null,
                modifier = Modifier.size(96.dp), tint = menta)
            Text("atiende", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(32.dp))
            FilledTonalButton(onClick = pedir, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text("  Reintentar")
            }
            error.value?.let {
                Text(it, color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp))
            }
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onUsarContrasena) { Text("Usar contraseña") }
        }
    }
}

// Ofrecer activar el desbloqueo con huella/rostro. "Activar" pide la huella UNA vez; si la reconoce,
// queda activo; si no, se queda apagado pero igual se marca como preguntada (no molesta de nuevo).
@Composable
fun OfrecerBiometria(onListo: () -> Unit) {
    val c = LocalContext.current
    val cerrar = remember(c, onListo) { { Biometria.marcarPreguntada(c); onListo(); Unit } }
    val activar = remember(c, onListo) {
        {
            // On failure only the asked flag is written. The enabled flag keeps whatever value it
            // already had.
            Biometria.pedir(c, "Activar huella o rostro",
                onOk = { Biometria.activar(c, true); onListo() },
                onError = { Biometria.marcarPreguntada(c); onListo() })
            Unit
        }
    }
    // Tapping outside the dialog counts the same as "Ahora no".
    AlertDialog(
        onDismissRequest = cerrar,
        icon = { Icon(Icons.Filled.MarkEmailUnread, contentDescription = null) },
        title = { Text("Acceso más rápido") },
        text = { Text("¿Quieres entrar a Atiende con tu huella o rostro? La próxima vez que abras o vuelvas a la app pedirá tu huella o rostro (o el PIN del celular), y podrás entrar por contraseña si prefieres.") },
        confirmButton = { TextButton(onClick = activar) { Text("Activar") } },
        dismissButton = { TextButton(onClick = cerrar) { Text("Ahora no") } }
    )
}
