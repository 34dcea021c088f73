package com.quadarix.atiende.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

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
