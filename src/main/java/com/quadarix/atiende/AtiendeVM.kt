/*
 * ViewModel that holds the Compose state of a support desk: sign-in, the user's tenants, and the
 * chosen tenant's tickets, internal chats, tasks, agents and support sessions. After sign-in,
 * cargar reads /api/me and picks a tenant, then cargarEmpresa loads that tenant's start data and
 * sets the desde cursor. A loop then calls sondear every 10 seconds to merge server changes and
 * raise notices. Most network work goes through intenta, which turns a SesionTerminada into a
 * sign-out and any other exception into aviso text. Tenant paths come from tenant(), so empresa
 * must be set before any tenant call.
 */
package com.quadarix.atiende

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.net.Agente
import com.quadarix.atiende.net.CANALES
import com.quadarix.atiende.net.Chat
import com.quadarix.atiende.net.Cliente
import com.quadarix.atiende.net.Cobertura
import com.quadarix.atiende.net.Empresa
import com.quadarix.atiende.net.Sesion
import com.quadarix.atiende.net.SesionTerminada
import com.quadarix.atiende.net.Tarea
import com.quadarix.atiende.net.Ticket
import com.quadarix.atiende.net.Usuario
import com.quadarix.atiende.net.agentes
import com.quadarix.atiende.net.chat
import com.quadarix.atiende.net.coberturas
import com.quadarix.atiende.net.empresas
import com.quadarix.atiende.net.sesiones
import com.quadarix.atiende.net.tarea
import com.quadarix.atiende.net.ticket
import com.quadarix.atiende.net.usuario
import com.quadarix.atiende.notif.Avisos
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AtiendeVM(app: Application) : AndroidViewModel(app) {
    val api = Cliente(app)

    /**
     * Becomes true once the first load ends, whether it worked or not, or at once when there is no
     * stored session.
     */
    var listo by mutableStateOf(false); private set
    /**
     * Starts from the client's stored session and goes false when intenta catches SesionTerminada
     * or when salir runs.
     */
    var conSesion by mutableStateOf(api.tieneSesion); private set
    var usuario by mutableStateOf<Usuario?>(null); internal set
    var empresas by mutableStateOf<List<Empresa>>(emptyList()); private set
    /**
     * Id of the selected tenant; each change is copied to api.empresa so the client stays in step.
     */
    var empresa by mutableStateOf(0); private set
    var rol by mutableStateOf("agent"); private set
    var agentes by mutableStateOf<Map<String, Agente>>(emptyMap()); private set
    var tickets by mutableStateOf<List<Ticket>>(emptyList()); private set
    var chats by mutableStateOf<List<Chat>>(emptyList()); internal set
    var tareas by mutableStateOf<List<Tarea>>(emptyList()); internal set
    var grupos by mutableStateOf(listOf("General")); private set
    var rapidas by mutableStateOf<List<Pair<String, String>>>(emptyList()); private set
    var sesiones by mutableStateOf<List<Sesion>>(emptyList()); internal set
    var coberturas by mutableStateOf<Map<Int, List<Cobertura>>>(emptyMap()); internal set

    /** mensajes que ve el usuario: errores y avisos de nuevos */
    var aviso by mutableStateOf<String?>(null)
    /**
     * Blocking message, set when the account has no tenants.
     */
    var error by mutableStateOf<String?>(null)
    /** chat en pantalla: sus mensajes nuevos no generan aviso */
    var chatAbierto: String? = null

    /**
     * Server timestamp from the last "now" field. It is null until cargarEmpresa succeeds, and
     * sondear does nothing while it is null.
     */
    private var desde: String? = null
    /**
     * Holds the last message id per ticket so sondear only announces messages not yet seen.
     * cargarEmpresa rebuilds it, and sondear and reemplazar update it.
     */
    private var vistos = mutableMapOf<Int, Int>() // num → id del último mensaje visto
    /**
     * The one polling job; iniciarSondeo cancels the old one before starting another.
     */
    private var sondeo: Job? = null
    /**
     * The polling loop only calls sondear while this is true; sondear posts system notifications
     * when it is false.
     */
    var enPrimerPlano = true

    val yo: String? get() = usuario?.id
    /**
     * Empty when the selected id is not in the tenant list.
     */
    val nombreEmpresa get() = empresas.firstOrNull { it.id == empresa }?.nombre ?: ""

    init {
        viewModelScope.launch {
            // With a stored session everything loads; otherwise the VM only marks itself ready.
            if (api.tieneSesion) cargar() else listo = true
        }
    }

    /**
     * For example, empresa 7 and "/inicio" give "/api/t/7/inicio".
     */
    private fun tenant(ruta: String) = "/api/t/$empresa$ruta"
    internal fun t(ruta: String) = tenant(ruta)

    // ── entrada ─────────────────────────────────────────
    private suspend fun intenta(bloque: suspend () -> Unit): Boolean = try {
        bloque(); true
    } catch (e: SesionTerminada) {
        conSesion = false; usuario = null
        sondeo?.cancel(); false
    } catch (e: Exception) {
        Log.w("Atiende", "Fallo", e)
        aviso = e.message ?: "Sin conexión con el servidor"; false
    }

    /**
     * Returns null on success or an error message. The email is trimmed and lowercased first.
     * Failures inside cargar are caught there by intenta and shown as aviso, so they are not
     * returned here.
     */
    suspend fun entrar(correo: String, clave: String): String? = try {
        api.entrar(correo.trim().lowercase(), clave); conSesion = true
        cargar(); null
    } catch (e: Exception) { e.message ?: "No se pudo entrar" }

    private suspend fun cargar() {
        intenta {
            val me = api.get("/api/me")
            usuario = usuario(me.getJSONObject("user"))
            empresas = empresas(me.getJSONArray("tenants"))
            // The return only ends the block, so intenta still counts it as success. listo is set
            // and polling starts, but desde stays null on a first load, so sondear returns early.
            if (empresas.isEmpty()) { error = "Tu cuenta no tiene acceso a ninguna empresa. Pídeselo a un administrador."; return@intenta }
            // Keeps the client's stored tenant if it is still allowed, otherwise the first one.
            // For example, stored 5 with tenants [3,5] gives 5; with [3,8] it gives 3.
            empresa = empresas.firstOrNull { it.id == api.empresa }?.id ?: empresas.first().id
            api.empresa = empresa
            cargarEmpresa()
        }
        listo = true
        iniciarSondeo()
    }

    /**
     * Required keys are read with get*, which throws JSONException when one is missing. Optional
     * ones use opt* with defaults, so callers must wrap this in intenta.
     */
    internal suspend fun cargarEmpresa() {
        val d = api.get(tenant("/inicio"))
        rol = d.getString("role")
        agentes = agentes(d.getJSONArray("agents")).associateBy { it.id }
        val ajustes = d.getJSONObject("tenant").getJSONObject("settings")
        grupos = ajustes.optJSONArray("groups")?.let { arr -> List(arr.length()) { arr.getString(it) } } ?: listOf("General")
        // Each quick reply is a pair of the "k" and "x" fields; a missing field becomes an empty
        // string.
        rapidas = ajustes.optJSONArray("quick")?.let { arr ->
            List(arr.length()) { arr.getJSONObject(it).optString("k") to arr.getJSONObject(it).optString("x") }
        } ?: emptyList()
        tickets = lista(d.getJSONArray("tickets")).map(::ticket).ordenar()
        // Marks every loaded message as seen, so the next poll only announces messages that arrive
        // later.
        vistos = tickets.associate { it.num to (it.mensajes.lastOrNull()?.id ?: 0) }.toMutableMap()
        d.getJSONObject("docs").let { docs ->
            chats = lista(docs.optJSONArray("chats")).map(::chat).filter { yo in it.miembros }
            tareas = lista(docs.optJSONArray("tasks")).map(::tarea)
        }
        coberturas = coberturas(d.optJSONObject("coberturas"))
        sesiones = sesiones(d.optJSONArray("sesiones"))
        // The cursor is stored both here and in the client.
        desde = d.getString("now"); api.desde = desde
    }

    private fun lista(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else List(a.length()) { a.getJSONObject(it) }

    /**
     * Sorts by the timestamp of the last message, newest first. Tickets with no messages give a
     * null key, which sorts last in descending order.
     */
    private fun List<Ticket>.ordenar(): List<Ticket> =
        sortedByDescending { it.mensajes.lastOrNull()?.ts }

    // ── sondeo ──────────────────────────────────────────
    fun iniciarSondeo() {
        sondeo?.cancel()
        sondeo = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll runs about 10 s after start.
                delay(10_000)
                if (enPrimerPlano && conSesion) sondear()
            }
        }
    }

    suspend fun sondear() {
        val desde = desde ?: return
        intenta {
            val d = api.get(tenant("/cambios?desde=${Cliente.esc(desde)}"))
            // The cursor moves forward before the changes are applied, so the next poll only asks
            // for what came after this reply.
            val ahora = d.getString("now"); this.desde = ahora; api.desde = ahora

            val llegan = lista(d.getJSONArray("tickets")).map(::ticket)
            val bajas = d.getJSONArray("deleted").let { arr -> List(arr.length()) { i -> arr.getInt(i) } }.toSet()

            llegan.forEach { t ->
                val ultimo = t.mensajes.lastOrNull()
                val visto = vistos[t.num]
                // A notice needs an inbound last message with a new id; a null visto means the
                // ticket was unknown. For example, vistos[12]=40 and ticket 12 arriving with
                // inbound message 41 gives "Nuevo mensaje de …". Only the last notice of a poll
                // stays in aviso.
                if (ultimo != null && ultimo.dir == "in" && ultimo.id != visto) {
                    aviso = (if (visto == null) "Ticket nuevo de " else "Nuevo mensaje de ") + "${t.cliente} · #${t.num}"
                    if (!enPrimerPlano) Avisos.ticket(getApplication(), t)
                }
                // Outbound messages are recorded too, so a later poll does not treat them as
                // unseen.
                if (ultimo != null) vistos[t.num] = ultimo.id
            }
            if (llegan.isNotEmpty() || bajas.isNotEmpty()) {
                // Drops deleted tickets and the old copies of updated ones, appends the new
                // versions, then re-sorts.
                tickets = (tickets.filter { it.num !in bajas && llegan.none { n -> n.num == it.num } } + llegan).ordenar()
            }

            agentes = agentes(d.getJSONArray("agents")).associateBy { it.id }
            d.optJSONArray("sesiones")?.let { sesiones = sesiones(it) }

            val docs = d.getJSONObject("docs")
            docs.optJSONArray("chats")?.let { chatsLlegan ->
                val antes = chats.associate { it.id to it.mensajes.size }
                chats = mezclar(chats, lista(chatsLlegan), { it.id }, ::chat).filter { yo in it.miembros }
                chats.forEach { c ->
                    val nuevos = c.mensajes.drop(antes[c.id] ?: 0).filter { it.autor != yo }
                    if (nuevos.isNotEmpty() && chatAbierto != c.id) {
                        val quien = agentes[nuevos.last().autor]?.corto ?: "Compañero"
                        aviso = "💬 $quien: ${nuevos.last().texto.take(60)}"
                        if (!enPrimerPlano) Avisos.chat(getApplication(), quien, nuevos.last().texto)
                    }
                }
            }
            // Tasks are keyed by their numeric id as text to match the "id" strings in the server
            // data.
            docs.optJSONArray("tasks")?.let { tareas = mezclar(tareas, lista(it), { t -> t.id.toString() }, ::tarea) }
        }
    }

    /**
     * Merges by the "id" field. An entry with deleted=true is removed; any other replaces or adds.
     * The map keeps insertion order, so updated items keep their place and new ones go at the end.
     */
    private fun <T> mezclar(actual: List<T>, llegan: List<JSONObject>, id: (T) -> String, crear: (JSONObject) -> T): List<T> {
        val m = actual.associateBy(id).toMutableMap()
        llegan.forEach { if (it.optBoolean("deleted")) m.remove(it.optString("id")) else m[it.optString("id")] = crear(it) }
        return m.values.toList()
    }

    // ── empresas ────────────────────────────────────────
    fun cambiarEmpresa(id: Int) = viewModelScope.launch {
        val anterior = empresa
        empresa = id; api.empresa = id
        // Si la carga falla, se vuelve a la empresa anterior y queda a la vista el error.
        if (intenta { cargarEmpresa() }) aviso = "Cambiaste a $nombreEmpresa"
        else { empresa = anterior; api.empresa = anterior }
    }

    /**
     * Reloads the current tenant; failures only show as aviso.
     */
    fun recargar() = viewModelScope.launch { intenta { cargarEmpresa() } }

    // ── tickets ─────────────────────────────────────────
    internal fun reemplazar(j: JSONObject): Ticket {
        val t = ticket(j)
        t.mensajes.lastOrNull()?.let { vistos[t.num] = it.id }
        tickets = (tickets.filter { it.num != t.num } + t).ordenar()
        return t
    }

    fun cambiar(num: Int, cambios: JSONObject, ok: String? = null) = viewModelScope.launch {
        // The ok text is shown only when the PATCH and the replacement both succeed.
        if (intenta { reemplazar(api.patch(tenant("/tickets/$num"), cambios)) } && ok != null) aviso = ok
    }

    fun marcarLeido(t: Ticket) {
        if (!t.noLeido) return
        // The local flag is cleared at once. A failed PATCH is ignored, so the local state stays
        // cleared.
        tickets = tickets.map { if (it.num == t.num) it.copy(noLeido = false) else it }
        viewModelScope.launch { runCatching { api.patch(tenant("/tickets/${t.num}"), JSONObject().put("unread", false)) } }
    }

    /** Responder o guardar una nota. */
    suspend fun responder(num: Int, nota: Boolean, texto: String, archivos: List<Adjunto>): Boolean {
        var ok = false
        intenta {
            val d = api.multipart(tenant("/tickets/$num/mensajes"), mapOf("tipo" to if (nota) "note" else "reply", "texto" to texto), archivos)
            val t = reemplazar(d)
            val ultimo = t.mensajes.lastOrNull()
            aviso = when {
                nota -> "Nota guardada"
                ultimo?.envio == "falló" -> "No salió: ${ultimo?.errorEnvio}"
                t.canal == "web" -> "Respuesta publicada en el portal del cliente"
                else -> "Respuesta enviada por ${CANALES[t.canal]}"
            }
            ok = true
        }
        return ok
    }

    fun reintentar(num: Int, msg: Int) = viewModelScope.launch { intenta { reemplazar(api.post(tenant("/tickets/$num/mensajes/$msg/reenviar"))) } }

    // ── régimen de soporte ──────────────────────────────
    val miSesion get() = sesiones.firstOrNull { it.usuario == yo }

    fun soporte(num: Int, accion: String, nota: String = "") = viewModelScope.launch {
        intenta { reemplazar(api.post(tenant("/tickets/$num/sesion"), JSONObject().put("accion", accion).put("nota", nota))) }
        // Polls right after the action, even if it failed, to refresh the session list; this does
        // nothing while desde is null.
        sondear()
    }

    /**
     * Returns null on any failure and shows no notice.
     */
    suspend fun archivo(id: String): ByteArray? = runCatching { api.bytes(tenant("/archivos/$id")) }.getOrNull()

    // ── chat ────────────────────────────────────────────
    fun noLeidos(c: Chat): Int {
        val visto = usuario?.prefs?.optJSONObject("reads")?.optInt(c.id, 0) ?: 0
        return c.mensajes.drop(visto).count { it.autor != yo }
    }

    fun nombreChat(c: Chat): String = when {
        c.grupo != null -> "# ${c.grupo}"
        else -> agentes[c.miembros.firstOrNull { it != yo }]?.nombre ?: "Excompañero"
    }

    /**
     * Stores the current message count as read. The prefs are rebuilt from their text so the new
     * Usuario differs from the old one and the state change is seen. Only the reads map is sent to
     * the server, and a failed send is ignored.
     */
    fun marcarChatLeido(c: Chat) {
        if (noLeidos(c) == 0) return
        val u = usuario ?: return
        val reads = u.prefs.optJSONObject("reads") ?: JSONObject()
        reads.put(c.id, c.mensajes.size)
        u.prefs.put("reads", reads)
        usuario = u.copy(prefs = JSONObject(u.prefs.toString()))
        viewModelScope.launch { runCatching { api.patch("/api/me", JSONObject().put("prefs", JSONObject().put("reads", reads))) } }
    }

    suspend fun abrirDM(otro: String): String {
        // Both ids are sorted so either side gets the same chat id. For example, "u9" and "u2"
        // give "dm-u2-u9". This needs a signed-in user, and the id is returned even if the create
        // call failed.
        val id = "dm-" + listOf(yo!!, otro).sorted().joinToString("-")
        if (chats.none { it.id == id }) {
            val c = JSONObject().put("id", id).put("mem", JSONArray(listOf(yo, otro))).put("msgs", JSONArray())
            intenta { api.put(tenant("/docs/chats/$id"), c); chats = chats + chat(c) }
        }
        return id
    }

    suspend fun enviarChat(c: Chat, texto: String, archivos: List<Adjunto> = emptyList()): Boolean {
        var ok = false
        intenta {
            val adj = if (archivos.isEmpty()) "[]" else {
                // Attachments are uploaded first, and the returned list is stored in the message's
                // "f" field.
                val d = api.multipart("/api/archivos?tenant=$empresa", emptyMap(), archivos)
                d.getJSONArray("archivos").toString()
            }
            val msg = JSONObject().put("id", "m-${System.currentTimeMillis()}").put("a", yo)
                .put("x", texto).put("ts", OffsetDateTime.now().toString()).put("f", JSONArray(adj))
            // A copy of the chat document gets the new message; the whole document is sent, then
            // replaces the local chat.
            val doc = JSONObject(c.json.toString()); doc.getJSONArray("msgs").put(msg)
            api.put(tenant("/docs/chats/${c.id}"), doc)
            chats = chats.map { if (it.id == c.id) chat(doc) else it }
            ok = true
        }
        return ok
    }

    // ── tareas ──────────────────────────────────────────
    private fun guardarTarea(j: JSONObject, ok: String? = null) = viewModelScope.launch {
        if (intenta { api.put(tenant("/docs/tasks/${j.getInt("id")}"), j); tareas = tareas.map { if (it.id == j.getLong("id")) tarea(j) else it } } && ok != null) aviso = ok
    }

    private fun registro(j: JSONObject, texto: String) {
        val log = j.optJSONArray("log") ?: JSONArray().also { j.put("log", it) }
        // The author tag carries the time as HH:mm, for example "App · 09:07".
        log.put(JSONObject().put("w", "App · ${LocalTime.now().toString().take(5)}").put("x", texto))
    }

    fun estadoTarea(tarea: Tarea, st: String) {
        val j = JSONObject(tarea.json.toString()).put("st", st)
        // "Listo" stores today's date and moves g to "hecho". Any other state clears the date, and
        // a task leaving "hecho" goes back to "sem".
        j.put("done", if (st == "Listo") LocalDate.now().toString() else JSONObject.NULL)
        if (st == "Listo" && j.optString("g") != "hecho") j.put("g", "hecho")
        if (st != "Listo" && j.optString("g") == "hecho") j.put("g", "sem")
        registro(j, "${usuario?.nombre} cambió el estado a $st")
        guardarTarea(j, "Tarea → $st")
    }

    fun subtarea(tarea: Tarea, i: Int, hecha: Boolean) {
        val j = JSONObject(tarea.json.toString())
        // Each subtask is an array whose second slot holds 1 or 0. i must be a valid index into
        // tarea.subtareas.
        j.optJSONArray("subs")?.optJSONArray(i)?.put(1, if (hecha) 1 else 0)
        registro(j, (if (hecha) "Completó" else "Reabrió") + " «${tarea.subtareas[i].first}»")
        guardarTarea(j)
    }

    /**
     * Appends the comment to the log and saves it; there is no notice on success.
     */
    fun comentarTarea(tarea: Tarea, texto: String) = viewModelScope.launch {
        intenta {
            val j = JSONObject(tarea.json.toString())
            registro(j, texto)
            api.put(tenant("/docs/tasks/${tarea.id}"), j)
            this@AtiendeVM.tareas = this@AtiendeVM.tareas.map { if (it.id == tarea.id) tarea(j) else it }
        }
    }

    // ── presencia y cuenta ──────────────────────────────
    fun presencia(p: String) = viewModelScope.launch { intenta { actualizarPresencia(p) } }

    /**
     * A failed logout request is ignored. The local session is closed, polling stops, and the
     * user, tickets, chats and tasks are cleared.
     */
    fun salir() = viewModelScope.launch { runCatching { api.post("/api/logout") }; api.cerrar(); sondeo?.cancel(); conSesion = false; usuario = null; tickets = emptyList(); chats = emptyList(); tareas = emptyList() }
}
