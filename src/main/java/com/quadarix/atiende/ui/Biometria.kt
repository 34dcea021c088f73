package com.quadarix.atiende.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.activity.compose.BackHandler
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
import androidx.core.content.edit
import com.quadarix.atiende.ui.theme.bosque
import com.quadarix.atiende.ui.theme.menta

/**
 * Autenticación con huella, rostro o bloqueo del dispositivo (BiometricPrompt).
 * Desactivada por defecto; se guarda en las preferencias de ajustes.
 */
object Biometria {

    private const val PREFS = "atiende_ajustes"
    /**
     * The same set is used for the availability check and the prompt, so disponible() only reports
     * true when the prompt can actually be shown.
     */
    private const val AUTORIZADORES =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** Tiempo de bloqueo: 2 min. */
    const val BLOQUEO_MS = 120_000L

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun disponible(c: Context): Boolean =
        BiometricManager.from(c).canAuthenticate(AUTORIZADORES) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Needs both the saved choice and a usable authenticator, so removing the screen lock turns it
     * off without touching the stored value.
     */
    fun activa(c: Context): Boolean =
        prefs(c).getBoolean("biometria", false) && disponible(c)

    /**
     * Saving either answer also marks the question as asked, so it is not offered again.
     */
    fun activar(c: Context, v: Boolean) =
        prefs(c).edit().putBoolean("biometria", v).putBoolean("preguntada", true).apply()

    fun preguntada(c: Context): Boolean = prefs(c).getBoolean("preguntada", false)
    fun marcarPreguntada(c: Context) =
        prefs(c).edit().putBoolean("preguntada", true).apply()

    /**
     * Lanza el prompt del sistema. ok() si se autentica;
     * fallo(null) si se cancela, fallo(msg) con cualquier otro error.
     */
    fun pedir(c: Context, titulo: String, ok: () -> Unit, fallo: (String?) -> Unit) {
        val activity = c.actividad() ?: run {
            fallo("No se pudo abrir el lector."); return
        }
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(c),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = ok()
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    // Cancelado por el usuario, botón negativo o sistema ⇒ sin mensaje; otro error ⇒ mensaje
                    val cancelado = code == BiometricPrompt.ERROR_USER_CANCELED ||
                        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        code == BiometricPrompt.ERROR_CANCELED
                    fallo(if (cancelado) null else msg.toString())
                }
            },
        )
        // No negative button is set: with DEVICE_CREDENTIAL allowed, the system supplies the
        // fallback and the library rejects a custom one.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(titulo)
            .setSubtitle("Usa tu huella, tu rostro o el bloqueo del teléfono")
            .setAllowedAuthenticators(AUTORIZADORES)
            .build()
        prompt.authenticate(info)
    }

    private fun Context.actividad(): FragmentActivity? {
        var ctx: Context? = this
        // Unwrap nested ContextWrappers until a FragmentActivity appears; BiometricPrompt needs
        // one. A context that isn't a wrapper ends the loop with null.
        while (ctx is ContextWrapper) {
            if (ctx is FragmentActivity) return ctx
            ctx = ctx.baseContext
        }
        return null
    }
}

// Desbloqueo con huella o rostro (o el PIN / patrón del celular). Si no quieren biometría, pueden
// entrar por contraseña. Es opcional: se ofrece activarla una sola vez.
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
                ok = { Biometria.activar(c, true); onListo() },
                fallo = { Biometria.marcarPreguntada(c); onListo() })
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
