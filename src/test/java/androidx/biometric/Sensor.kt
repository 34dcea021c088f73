package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/** El veredicto del sensor, entregado al callback del BiometricPrompt que la app abrió en [a]. */
object Sensor {
    private fun callback(a: FragmentActivity) = ViewModelProvider(a)[BiometricViewModel::class.java].clientCallback

    fun reconoce(a: FragmentActivity) = callback(a).onAuthenticationSucceeded(
        BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))

    fun falla(a: FragmentActivity, codigo: Int, mensaje: String) = callback(a).onAuthenticationError(codigo, mensaje)
}
