package com.quadarix.atiende.ui

import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Agente
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Abre el DM con el agente y entrega el id resultante a abrir.
class ChatsScreenOpenDm(
    private val scope: CoroutineScope,
    private val abrir: (String) -> Unit,
    private val vm: AtiendeVM,
    private val agente: Agente,
) : () -> Unit {

    override fun invoke() {
        // Each call launches a separate coroutine; abrir runs only after abrirDM returns, never if
        // it throws.
        scope.launch {
            val id = vm.abrirDM(agente.id)
            abrir(id)
        }
    }
}
