/*
 * Hosts the app's only activity and its Compose UI. The activity owns the requested ticket id and
 * the lock flag, and passes both into Raiz. Raiz shows a spinner, the lock screen, the login
 * screen or the main UI. A process-wide lifecycle observer sets the view model's foreground flag,
 * relocks after a long enough absence, and polls on return. Principal keeps the open tab and the
 * open ticket, chat or task. It shows list and detail side by side on wide screens and one screen
 * at a time otherwise, with snackbars taken from vm.aviso.
 */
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
import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.ui.BandejaScreen
import com.quadarix.atiende.ui.BloqueoScreen
import com.quadarix.atiende.ui.ChatScreen
import com.quadarix.atiende.ui.ChatsScreen
import com.quadarix.atiende.ui.CronoChip
import com.quadarix.atiende.ui.LocalPieRespuesta
import com.quadarix.atiende.ui.LoginScreen
import com.quadarix.atiende.ui.MasScreen
import com.quadarix.atiende.ui.OfrecerBiometria
import com.quadarix.atiende.ui.TareaScreen
import com.quadarix.atiende.ui.TareasScreen
import com.quadarix.atiende.ui.TicketScreen
import com.quadarix.atiende.update.UpdatePrompt

/** Punto de entrada. */
class MainActivity : FragmentActivity() {

    /**
     * Scoped to the activity through viewModels(), so it survives rotation while the activity's
     * own fields do not.
     */
    val vm: AtiendeVM by viewModels()
    /**
     * Holds a ticket id asked for by an intent, or null for none; Principal opens it and sets it
     * back to null.
     */
    private val ticketPedido: MutableState<Int?> = mutableStateOf<Int?>(null)
    /** true mientras la app está bloqueada. */
    private val bloqueada: MutableState<Boolean> = mutableStateOf(false)
    /**
     * The elapsedRealtime at the last time the process went to the background; 0 means not since
     * this activity was created, so that case never locks.
     */
    private var enFondoDesde = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Avisos.crearCanales(this)
        // A missing extra reads as 0, and takeIf turns 0 or negatives into null; for example
        // ticket=42 gives 42 and ticket=0 gives null.
        ticketPedido.value = intent.getIntExtra("ticket", 0).takeIf { it > 0 }
        bloqueada.value = vm.conSesion && Biometria.activa(this)

        // Al volver al primer plano: sondea al instante y, si pasó más de dos minutos
        // fuera, bloquea con la biometría.
        val alVolver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                vm.enPrimerPlano = true
                // The lock uses strict greater-than: stopped at 1000 ms and started again at
                // exactly 1000 + BLOQUEO_MS does not lock, but one millisecond later does.
                if (enFondoDesde > 0 &&
                    SystemClock.elapsedRealtime() - enFondoDesde > Biometria.BLOQUEO_MS &&
                    vm.conSesion && Biometria.activa(this@MainActivity)
                ) bloqueada.value = true
                // Launched in the activity's lifecycleScope, so the poll is cancelled if the
                // activity is destroyed.
                if (vm.conSesion) lifecycleScope.launch { vm.sondear() }
            }
            override fun onStop(owner: LifecycleOwner) {
                vm.enPrimerPlano = false
                // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes,
                // so the away time stays correct.
                enFondoDesde = SystemClock.elapsedRealtime()
            }
        }
        // A newly added observer is brought up to the current process state, so onStart fires
        // right away here (a poll with a session), but enFondoDesde is still 0, so it does not
        // lock.
        ProcessLifecycleOwner.get().lifecycle.addObserver(alVolver)
        // Se quita al destruirse la actividad (p. ej. al girar), para no retenerla ni sondear de más.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = ProcessLifecycleOwner.get().lifecycle.removeObserver(alVolver)
        })

        // The MutableState objects themselves are passed down, so the composables and the activity
        // read and write the same values.
        setContent { AtiendeTema { Raiz(vm, ticketPedido, bloqueada) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a positive id replaces the request; an intent without one leaves any pending
        // request as it is.
        intent.getIntExtra("ticket", 0).takeIf { it > 0 }?.let { ticketPedido.value = it }
    }
}

/**
 * Chooses the top-level screen from the view model's readiness, session, user and the lock flag,
 * and adds the overlays shown in every state.
 */
@Composable
private fun Raiz(vm: AtiendeVM, ticketPedido: MutableState<Int?>, bloqueada: MutableState<Boolean>) {
    val ctx = LocalContext.current
    // The permission result is ignored; a denial is not handled here.
    val permisoAvisos = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    // Tras entrar con clave, se ofrece la huella si aún no se preguntó.
    var ofrecerHuella by remember { mutableStateOf(false) }
    if (!vm.listo) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (vm.conSesion && vm.usuario != null) {
        if (bloqueada.value) {
            // Using the password instead turns biometrics off and logs out, so the user lands on
            // the login screen.
            BloqueoScreen(
                onDesbloquear = { bloqueada.value = false },
                onUsarContrasena = { Biometria.activar(ctx, false); bloqueada.value = false; vm.salir() }
            )
        } else {
            // Con sesión: se programan los avisos y, en Android 13+, se pide el permiso de notificaciones.
            LaunchedEffect(vm.usuario?.id) {
                // Keyed on the user id, so scheduling and the permission request run again only
                // when a different user is shown, not on every recomposition.
                Avisos.programar(ctx)
                if (Build.VERSION.SDK_INT >= 33)
                    permisoAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // Each main UI gets its own counter, starting at 0, that a detail screen can set and
            // that Principal uses to lift snackbars.
            CompositionLocalProvider(LocalPieRespuesta provides remember { mutableIntStateOf(0) }) { Principal(vm, ticketPedido) }
        }
    } else {
        // vm.entrar returns an error to show, or null on success; fingerprint is offered only
        // after a successful login, if never asked and available.
        LoginScreen(onEntrar = { u, c ->
            val err = vm.entrar(u, c)
            if (err == null && !Biometria.preguntada(ctx) && Biometria.disponible(ctx)) ofrecerHuella = true
            err
        })
    }
    // Drawn outside the branches so the offer survives the switch from login to the main UI.
    if (ofrecerHuella && vm.usuario != null)
        OfrecerBiometria { ofrecerHuella = false }
    UpdatePrompt()
    // Keyed on conSesion, so notifications are cancelled when the session ends, and also on first
    // composition without a session.
    LaunchedEffect(vm.conSesion) { if (!vm.conSesion) Avisos.cancelar(ctx) }
}

/**
 * Keeps the tab and the open ticket, chat and task in saveable state, and lays them out by screen
 * width.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Principal(vm: AtiendeVM, ticketPedido: MutableState<Int?>) {
    // rememberSaveable keeps the tab and the open items across rotation and process recreation.
    var pestana by rememberSaveable { mutableStateOf(Pestana.Bandeja) }
    var ticketAbierto by rememberSaveable { mutableStateOf<Int?>(null) }
    var chatAbierto by rememberSaveable { mutableStateOf<String?>(null) }
    var tareaAbierta by rememberSaveable { mutableStateOf<Long?>(null) }
    val host = remember { SnackbarHostState() }
    // Los avisos suben por encima de la caja de respuesta del detalle abierto.
    val pie = LocalPieRespuesta.current
    // The lambda form reads the counter during layout; a value of 180 moves the snackbar 180
    // pixels up.
    val sobreLaCaja = Modifier.offset { IntOffset(0, -pie.intValue) }

    // Abre el ticket pedido desde fuera y deja el pedido vacío.
    LaunchedEffect(ticketPedido.value) {
        // Resetting to null lets the same id arriving again trigger this effect once more.
        ticketPedido.value?.let { ticketAbierto = it; ticketPedido.value = null }
    }

    // Muestra el aviso pendiente como snackbar y lo borra.
    LaunchedEffect(vm.aviso) { vm.aviso?.let { host.showSnackbar(it); vm.aviso = null } }

    // Only unread tickets that are also open count toward the badge.
    val bandejaN = vm.tickets.count { it.noLeido && it.abierto }
    val mensajesN = vm.chats.sumOf { vm.noLeidos(it) }
    // Counts tasks assigned to the current user whose state is not "Listo".
    val tareasN = vm.tareas.count { it.agente == vm.yo && it.estado != "Listo" }

    // Icono de cada pestaña con su contador de pendientes.
    val icono = @Composable { p: Pestana ->
        BadgedBox(badge = {
            val n = when (p) {
                Pestana.Bandeja -> bandejaN; Pestana.Mensajes -> mensajesN; Pestana.Tareas -> tareasN; else -> 0
            }
            if (n > 0) Badge { Text("$n") }
        }) {
            Icon(
                when (p) { Pestana.Bandeja -> Icons.Filled.Inbox; Pestana.Mensajes -> Icons.Filled.Forum
                    Pestana.Tareas -> Icons.Filled.Checklist; Pestana.Mas -> Icons.Filled.Person },
                null
            )
        }
    }
    // Also switches to Bandeja so the wide layout shows the ticket in its detail pane.
    val abrirTicket = { id: Int -> ticketAbierto = id; pestana = Pestana.Bandeja }

    // smallestScreenWidthDp does not change when the device rotates, so the choice of layout holds
    // in both orientations.
    val ancho = LocalConfiguration.current.smallestScreenWidthDp
    if (ancho >= 600) {
        // Tablet: lista y detalle lado a lado.
        Scaffold(snackbarHost = { SnackbarHost(host, sobreLaCaja) }) { pad ->
        Row(Modifier.fillMaxSize().padding(pad).consumeWindowInsets(pad)) {
            NavigationRail(header = { Spacer(Modifier.height(8.dp)) }) {
                Pestana.entries.forEach { p ->
                    NavigationRailItem(selected = pestana == p, onClick = { pestana = p },
                        icon = { icono(p) }, label = { Text(p.titulo) })
                }
            }
            VerticalDivider()
            // Más fills the whole area, with no list or detail pane.
            if (pestana == Pestana.Mas) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { MasScreen(vm) }
            } else {
                Column(Modifier.width(400.dp).fillMaxHeight()) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(pestana.titulo, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                            Text(vm.nombreEmpresa, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                        CronoChip(vm, abrirTicket)
                    }
                    when (pestana) {
                        Pestana.Bandeja -> BandejaScreen(vm, ticketAbierto) { ticketAbierto = it }
                        Pestana.Mensajes -> ChatsScreen(vm) { chatAbierto = it }
                        else -> TareasScreen(vm) { tareaAbierta = it }
                    }
                }
                VerticalDivider()
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    // Texto que ocupa el detalle cuando no hay nada elegido.
                    val vacio = @Composable { texto: String ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(texto, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    when (pestana) {
                        Pestana.Bandeja -> {
                            val id = ticketAbierto
                            // key(id) gives each ticket fresh screen state when another is chosen;
                            // the chat and task panes below do the same.
                            if (id == null) vacio("Elige un ticket de la lista")
                            else key(id) { TicketScreen(vm, id) { ticketAbierto = null } }
                        }
                        Pestana.Mensajes -> {
                            val g = chatAbierto
                            if (g == null) vacio("Elige una conversación")
                            else key(g) { ChatScreen(vm, g) { chatAbierto = null } }
                        }
                        else -> {
                            val id = tareaAbierta
                            if (id == null) vacio("Elige una tarea")
                            else key(id) { TareaScreen(vm, id, onAbrirTicket = abrirTicket) { tareaAbierta = null } }
                        }
                    }
                }
            }
        }
        }
    } else Box(Modifier.fillMaxSize()) {
    // Narrow screens show one thing at a time, checked in order ticket, chat, task; a ticket
    // opened from a task covers it, and back returns to the task.
    when {
        ticketAbierto != null -> {
            // Back closes the detail instead of leaving the activity.
            BackHandler { ticketAbierto = null }
            TicketScreen(vm, ticketAbierto!!) { ticketAbierto = null }
        }
        chatAbierto != null -> {
            BackHandler { chatAbierto = null }
            ChatScreen(vm, chatAbierto!!) { chatAbierto = null }
        }
        tareaAbierta != null -> {
            BackHandler { tareaAbierta = null }
            // Unlike abrirTicket, this keeps the current tab, and the task stays open underneath
            // the ticket.
            TareaScreen(vm, tareaAbierta!!, onAbrirTicket = { ticketAbierto = it }) { tareaAbierta = null }
        }
        else -> {
    // The tab Scaffold appears only when no detail is open.
    Scaffold(
        topBar = {
            TopAppBar(title = { Column {
                Text(pestana.titulo, fontWeight = FontWeight.Bold)
                Text(vm.nombreEmpresa, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            } }, actions = { CronoChip(vm) { ticketAbierto = it } })
        },
        bottomBar = {
            NavigationBar {
                Pestana.entries.forEach { p ->
                    NavigationBarItem(selected = pestana == p, onClick = { pestana = p },
                        icon = { icono(p) },
                        label = { Text(p.titulo) })
                }
            }
        },
        snackbarHost = { SnackbarHost(host) }
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (pestana) {
                Pestana.Bandeja -> BandejaScreen(vm) { ticketAbierto = it }
                Pestana.Mensajes -> ChatsScreen(vm) { chatAbierto = it }
                Pestana.Tareas -> TareasScreen(vm) { tareaAbierta = it }
                Pestana.Mas -> MasScreen(vm)
            }
        }
    }
        }
    }
    // Con un detalle abierto, que tapa el Scaffold de las pestañas, los avisos se ven encima.
    if (ticketAbierto != null || chatAbierto != null || tareaAbierta != null)
        // With a detail open the Scaffold's own host is not composed, so this host shows snackbars
        // instead, lifted above the reply box.
        SnackbarHost(host, Modifier.align(Alignment.BottomCenter).then(sobreLaCaja))
    }
}
