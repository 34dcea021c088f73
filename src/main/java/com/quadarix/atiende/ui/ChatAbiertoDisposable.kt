/*
 * Compose effect cleanup: disposing it resets the view model's open chat to null.
 */
package com.quadarix.atiende.ui

import androidx.compose.runtime.DisposableEffectResult
import com.quadarix.atiende.AtiendeVM

internal class ChatAbiertoDisposable(private val vm: AtiendeVM) :
    DisposableEffectResult {
    override fun dispose() {
        vm.chatAbierto = null
    }
}
