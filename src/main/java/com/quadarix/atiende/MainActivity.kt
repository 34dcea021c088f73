package com.quadarix.atiende

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.quadarix.atiende.notif.Avisos
import com.quadarix.atiende.ui.Biometria
import com.quadarix.atiende.ui.theme.AtiendeTema
import kotlinx.coroutines.launch

/** Punto de entrada. */
class MainActivity : FragmentActivity() {

    val vm: AtiendeVM by viewModels()
    private val ticketPedido: MutableState<Int?> = mutableStateOf<Int?>(null)
    /** true mientras la app está bloqueada. */
    private val bloqueada: MutableState<Boolean> = mutableStateOf(false)
    private var enFondoDesde = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Avisos.crearCanales(this)
        // A missing extra reads as 0 and becomes null, so only positive ticket ids are kept.
        ticketPedido.value = intent.getIntExtra("ticket", 0).takeIf { it > 0 }
        // A cold start locks only with an active session and biometrics enabled.
        bloqueada.value = vm.conSesion && Biometria.activa(this)

        // Al volver al primer plano: sondea al instante y, si pasó más de dos minutos
        // fuera, bloquea con la biometría.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                vm.enPrimerPlano = true
                // enFondoDesde stays 0 until the first onStop, so the first start never locks. The
                // limit is 120000 ms, measured with elapsedRealtime so time asleep counts.
                if (enFondoDesde > 0 &&
                    SystemClock.elapsedRealtime() - enFondoDesde > 2 * 60 * 1000 &&
                    vm.conSesion && Biometria.activa(this@MainActivity)
                ) bloqueada.value = true
                if (vm.conSesion) lifecycleScope.launch { vm.sondear() }
            }
            override fun onStop(owner: LifecycleOwner) {
                vm.enPrimerPlano = false
                enFondoDesde = SystemClock.elapsedRealtime()
            }
        })

        setContent { AtiendeTema { Raiz(vm, ticketPedido, bloqueada) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a positive ticket leaves the pending one unchanged.
        intent.getIntExtra("ticket", 0).takeIf { it > 0 }?.let { ticketPedido.value = it }
    }
}
