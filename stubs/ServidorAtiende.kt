// Stand-in: el servidor de la API de Atiende, que aquí no se puede tener. Un servidor HTTP del JDK
// en 127.0.0.1 con los datos en memoria, sembrados al arrancar desde stubs/datos.json: entrada con
// cookie, tickets, mensajes y su entrega por canal, archivos, chats, tareas, sesiones de soporte,
// preferencias y /cambios desde una hora. Además, la ruta /api/canal/{empresa} hace de cliente que
// escribe por un canal (mensaje nuevo en un ticket o ticket nuevo).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ServidorAtiende(puerto: Int = 0, private val semilla: File = File("stubs/datos.json")) {

    private class Error(val status: Int, val detalle: String) : Exception(detalle)
    private class Archivo(val n: String, val k: String, val tipo: String, val empresa: Int, val datos: ByteArray)
    private class Empresa(val j: JSONObject) {
        val id = j.getInt("id")
        val tickets = LinkedHashMap<Int, JSONObject>()
        val docs = mapOf("chats" to LinkedHashMap<String, JSONObject>(), "tasks" to LinkedHashMap<String, JSONObject>())
        val sesiones = ArrayList<JSONObject>()
        val cambios = HashMap<String, Instant>()   // "t/101", "chats/general", … → hora del cambio
        val bajas = HashMap<Int, Instant>()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0)
    private lateinit var usuarios: List<JSONObject>
    private lateinit var empresas: Map<Int, Empresa>
    private val archivos = HashMap<String, Archivo>()
    private val sesionesWeb = HashMap<String, String>()   // cookie → id de usuario
    private var version = JSONObject()
    private var ultima = Instant.EPOCH
    private val bloqueo = Any()

    val puerto: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$puerto"

    init {
        sembrar()
        server.createContext("/") { ex -> atender(ex) }
        server.start()
    }

    fun parar() = server.stop(0)

    /** Vuelve a los datos de la semilla y cierra todas las sesiones. */
    fun sembrar() = synchronized(bloqueo) {
        val d = JSONObject(semilla.readText())
        usuarios = lista(d.getJSONArray("usuarios"))
        archivos.clear(); sesionesWeb.clear()
        val inicio = hora()
        empresas = lista(d.getJSONArray("empresas")).associate { j ->
            val e = Empresa(j)
            lista(j.getJSONArray("tickets")).forEach { t -> e.tickets[t.getInt("id")] = t.put("t", ultimoT(t)) }
            lista(j.getJSONArray("chats")).forEach { e.docs.getValue("chats")[it.getString("id")] = it }
            lista(j.getJSONArray("tareas")).forEach { e.docs.getValue("tasks")[it.get("id").toString()] = it }
            lista(j.getJSONArray("sesiones")).forEach { e.sesiones.add(it.put("inicio", iso(inicio))) }
            e.id to e
        }
        d.getJSONObject("archivos").let { a ->
            a.keys().forEach { id ->
                val f = a.getJSONObject(id)
                archivos[id] = Archivo(f.getString("n"), f.getString("k"), f.getString("tipo"), f.getInt("empresa"), Base64.getDecoder().decode(f.getString("b64")))
            }
        }
        version = d.getJSONObject("version")
    }

    /** Publica una versión de la app: el manifiesto y su paquete. */
    fun publicarVersion(code: Int, nombre: String, notas: String, obligatoria: Boolean) = synchronized(bloqueo) {
        version = JSONObject().put("versionCode", code).put("versionName", nombre).put("notes", notas).put("mandatory", obligatoria)
    }

    /** Borra un ticket, como haría otro agente desde la web. */
    fun borrarTicket(empresa: Int, num: Int) = synchronized(bloqueo) {
        val e = empresas.getValue(empresa)
        e.tickets.remove(num); e.bajas[num] = hora()
    }

    /** Escribe en un chat como otro agente. */
    fun escribirEnChat(empresa: Int, chat: String, autor: String, texto: String) = synchronized(bloqueo) {
        val e = empresas.getValue(empresa)
        e.docs.getValue("chats").getValue(chat).getJSONArray("msgs")
            .put(JSONObject().put("a", autor).put("ts", iso(hora())).put("x", texto).put("f", JSONArray()))
        e.cambios["chats/$chat"] = ultima
    }

    fun ticket(empresa: Int, num: Int): JSONObject? = synchronized(bloqueo) { empresas[empresa]?.tickets?.get(num)?.let { JSONObject(it.toString()) } }
    fun documento(empresa: Int, tipo: String, id: String): JSONObject? = synchronized(bloqueo) { empresas[empresa]?.docs?.get(tipo)?.get(id)?.let { JSONObject(it.toString()) } }
    fun preferencias(usuario: String): JSONObject = synchronized(bloqueo) { JSONObject(usuarioPorId(usuario).getJSONObject("prefs").toString()) }

    // ── HTTP ───────────────────────────────────────────
    private fun atender(ex: HttpExchange) {
        try {
            val cuerpo = ex.requestBody.readBytes()
            val metodo = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
            val (status, resp) = synchronized(bloqueo) {
                try { 200 to rutear(ex, metodo, ex.requestURI.path, cuerpo) } catch (e: Error) { e.status to JSONObject().put("detail", e.detalle) }
            }
            val bytes = if (resp is ByteArray) resp else resp.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (resp is ByteArray) "application/octet-stream" else "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun rutear(ex: HttpExchange, metodo: String, ruta: String, cuerpo: ByteArray): Any {
        val p = ruta.trim('/').split('/')
        val consulta = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun json() = if (cuerpo.isEmpty()) JSONObject() else JSONObject(String(cuerpo))
        when {
            metodo == "POST" && ruta == "/api/login" -> return entrar(ex, json())
            metodo == "GET" && ruta == "/api/app/android/latest.json" ->
                return JSONObject(version.toString()).put("url", "/api/app/android/atiende-${version.getInt("versionCode")}.apk")
            metodo == "GET" && p.size == 4 && p[3] == "atiende-${version.getInt("versionCode")}.apk" ->
                return "APK de Atiende ${p[3]}\n".repeat(4000).toByteArray()
            metodo == "POST" && p.size == 3 && p[1] == "canal" -> return canal(empresa(p[2].toInt()), json())
        }
        val yo = ex.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("atiende_s=") }?.substringAfter('=')?.let { sesionesWeb[it] }
            ?: throw Error(401, "Tu sesión no es válida. Inicia sesión de nuevo.")
        val u = usuarioPorId(yo)
        when {
            metodo == "POST" && ruta == "/api/logout" -> {
                sesionesWeb.values.removeAll { it == yo }
                ex.responseHeaders.add("Set-Cookie", "atiende_s=; Max-Age=0; Path=/")
                return JSONObject()
            }
            metodo == "GET" && ruta == "/api/me" -> return JSONObject().put("user", vistaUsuario(u)).put("tenants", JSONArray(
                u.getJSONObject("empresas").keys().asSequence().map { id ->
                    val e = empresa(id.toInt()).j
                    JSONObject().put("id", e.getInt("id")).put("slug", e.getString("slug")).put("name", e.getString("name"))
                        .put("role", u.getJSONObject("empresas").getString(id))
                }.toList()))
            metodo == "PATCH" && ruta == "/api/me" -> {
                val prefs = u.getJSONObject("prefs")
                json().optJSONObject("prefs")?.let { n -> n.keys().forEach { prefs.put(it, n.get(it)) } }
                return JSONObject().put("user", vistaUsuario(u))
            }
            metodo == "POST" && ruta == "/api/archivos" -> {
                val e = miEmpresa(u, consulta["tenant"]?.toIntOrNull() ?: 0)
                return JSONObject().put("archivos", JSONArray(guardarArchivos(e, multipart(cuerpo, ex))))
            }
        }
        if (p.size < 4 || p[0] != "api" || p[1] != "t") throw Error(404, "No existe $ruta")
        val e = miEmpresa(u, p[2].toIntOrNull() ?: 0)
        val r = p.drop(3)
        return when {
            metodo == "GET" && r == listOf("inicio") -> JSONObject().put("role", u.getJSONObject("empresas").getString(e.id.toString()))
                .put("agents", agentes(e)).put("tenant", JSONObject().put("settings", e.j.getJSONObject("settings")))
                .put("tickets", JSONArray(e.tickets.values)).put("docs", JSONObject()
                    .put("chats", JSONArray(e.docs.getValue("chats").values)).put("tasks", JSONArray(e.docs.getValue("tasks").values)))
                .put("coberturas", e.j.getJSONObject("coberturas")).put("sesiones", JSONArray(e.sesiones)).put("now", iso(hora()))
            metodo == "GET" && r == listOf("cambios") -> cambios(e, consulta["desde"] ?: throw Error(400, "Falta desde"))
            metodo == "PATCH" && r.size == 2 && r[0] == "tickets" -> cambiarTicket(e, ticketDe(e, r[1]), json())
            metodo == "POST" && r.size == 3 && r[0] == "tickets" && r[2] == "mensajes" -> mensaje(e, ticketDe(e, r[1]), u, cuerpo, ex)
            metodo == "POST" && r.size == 5 && r[0] == "tickets" && r[4] == "reenviar" -> {
                val t = ticketDe(e, r[1])
                val m = lista(t.getJSONArray("msgs")).firstOrNull { it.getInt("id").toString() == r[3] } ?: throw Error(404, "No existe el mensaje")
                entregar(t, m); tocar(e, t)
            }
            metodo == "POST" && r.size == 3 && r[0] == "tickets" && r[2] == "sesion" -> sesion(e, ticketDe(e, r[1]), u, json())
            metodo == "GET" && r.size == 2 && r[0] == "archivos" ->
                archivos[r[1]]?.takeIf { it.empresa == e.id }?.datos ?: throw Error(404, "No existe el archivo")
            metodo == "PUT" && r.size == 3 && r[0] == "docs" && r[1] in e.docs -> {
                val doc = json(); e.docs.getValue(r[1])[r[2]] = doc; e.cambios["${r[1]}/${r[2]}"] = hora(); doc
            }
            metodo == "POST" && r.size == 4 && r[0] == "docs" && r[1] in e.docs && r[3] == "agregar" -> {
                val doc = e.docs.getValue(r[1])[r[2]] ?: throw Error(404, "No existe el documento")
                val b = json()
                (doc.optJSONArray(b.getString("campo")) ?: JSONArray().also { doc.put(b.getString("campo"), it) }).put(b.get("item"))
                e.cambios["${r[1]}/${r[2]}"] = hora(); doc
            }
            else -> throw Error(404, "No existe $ruta")
        }
    }

    private fun entrar(ex: HttpExchange, b: JSONObject): JSONObject {
        val u = usuarios.firstOrNull { it.getString("email") == b.optString("email") && !it.isNull("password") && it.getString("password") == b.optString("password") }
            ?: throw Error(401, "Correo o contraseña incorrectos.")
        val token = UUID.randomUUID().toString()
        sesionesWeb[token] = u.getString("id")
        ex.responseHeaders.add("Set-Cookie", "atiende_s=$token; Path=/; HttpOnly")
        return JSONObject().put("ok", true)
    }

    private fun cambios(e: Empresa, desdeTxt: String): JSONObject {
        val desde = runCatching { OffsetDateTime.parse(desdeTxt).toInstant() }.getOrElse { throw Error(400, "desde no es una fecha") }
        val nuevo = { k: String -> (e.cambios[k] ?: Instant.EPOCH).isAfter(desde) }
        return JSONObject().put("now", iso(hora()))
            .put("tickets", JSONArray(e.tickets.values.filter { nuevo("t/${it.getInt("id")}") }))
            .put("deleted", JSONArray(e.bajas.filter { it.value.isAfter(desde) }.keys))
            .put("agents", agentes(e)).put("sesiones", JSONArray(e.sesiones))
            .put("docs", JSONObject().put("chats", JSONArray(e.docs.getValue("chats").filter { nuevo("chats/${it.key}") }.values))
                .put("tasks", JSONArray(e.docs.getValue("tasks").filter { nuevo("tasks/${it.key}") }.values)))
    }

    private fun cambiarTicket(e: Empresa, t: JSONObject, b: JSONObject): JSONObject {
        for (k in listOf("st", "pri", "ag", "unread")) if (b.has(k)) t.put(k, b.get(k))
        return tocar(e, t)
    }

    private fun mensaje(e: Empresa, t: JSONObject, u: JSONObject, cuerpo: ByteArray, ex: HttpExchange): JSONObject {
        val partes = multipart(cuerpo, ex)
        val campos = partes.filter { it.archivo == null }.associate { it.nombre to String(it.datos) }
        val nota = campos["tipo"] == "note"
        val m = JSONObject().put("id", siguienteId(t)).put("d", if (nota) "note" else "out").put("a", u.getString("name"))
            .put("au", u.getString("id")).put("t", iso(hora())).put("x", campos["texto"] ?: "")
            .put("f", JSONArray(guardarArchivos(e, partes)))
        if (!nota) entregar(t, m)
        t.getJSONArray("msgs").put(m)
        return tocar(e, t)
    }

    /** La regla de entrega por el canal del ticket. */
    private fun entregar(t: JSONObject, m: JSONObject) {
        when {
            t.getString("ch") == "web" -> m.put("ss", "en portal").remove("se")
            !t.isNull("chid") && t.optString("chid").isNotEmpty() -> m.put("ss", "enviado").remove("se")
            else -> m.put("ss", "falló").put("se", "El cliente no tiene un id en ese canal: no se pudo entregar.")
        }
    }

    private fun sesion(e: Empresa, t: JSONObject, u: JSONObject, b: JSONObject): JSONObject {
        val yo = u.getString("id")
        val num = t.getInt("id")
        val mia = e.sesiones.firstOrNull { it.get("user").toString() == yo }
        val texto = when (b.optString("accion")) {
            "iniciar" -> {
                if (mia != null) throw Error(409, "Ya tienes un soporte abierto en el ticket #${mia.getInt("ticket")}.")
                e.sesiones.add(JSONObject().put("ticket", num).put("user", yo).put("inicio", iso(hora())))
                "${u.getString("name")} inició soporte remoto"
            }
            "terminar", "cancelar" -> {
                if (mia == null || mia.getInt("ticket") != num) throw Error(409, "No tienes un soporte abierto en este ticket.")
                e.sesiones.remove(mia)
                if (b.optString("accion") == "cancelar") "${u.getString("name")} canceló el soporte remoto"
                else {
                    val s = Duration.between(OffsetDateTime.parse(mia.getString("inicio")).toInstant(), hora()).seconds
                    "${u.getString("name")} terminó soporte remoto · %02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) +
                        b.optString("nota").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                }
            }
            else -> throw Error(400, "Acción desconocida")
        }
        t.getJSONArray("msgs").put(JSONObject().put("id", siguienteId(t)).put("d", "sys").put("a", "Sistema").put("t", iso(hora())).put("x", texto).put("f", JSONArray()))
        return tocar(e, t)
    }

    /** Un cliente escribe por el canal: {ticket?, ch, chid, who, addr, sub, texto}. */
    private fun canal(e: Empresa, b: JSONObject): JSONObject {
        val t = if (b.has("ticket")) ticketDe(e, b.get("ticket").toString()) else {
            val num = (e.tickets.keys.maxOrNull() ?: 0) + 1
            JSONObject().put("id", num).put("ch", b.optString("ch", "mail")).put("chid", JSONObject.NULL).put("cid", JSONObject.NULL)
                .put("who", b.getString("who")).put("org", b.optString("org")).put("addr", b.optString("addr"))
                .put("sub", b.optString("sub")).put("st", "Nuevo").put("pri", "Media").put("grp", "General").put("ag", JSONObject.NULL)
                .put("tags", JSONArray()).put("sla", 240).put("created", iso(hora())).put("msgs", JSONArray())
                .also { e.tickets[num] = it }
        }
        if (b.optString("chid").isNotEmpty()) t.put("chid", b.getString("chid"))
        t.put("unread", true)
        t.getJSONArray("msgs").put(JSONObject().put("id", siguienteId(t)).put("d", "in").put("a", t.getString("who"))
            .put("t", iso(hora())).put("x", b.optString("texto")).put("f", JSONArray()))
        return tocar(e, t)
    }

    // ── ayudas ─────────────────────────────────────────
    private fun tocar(e: Empresa, t: JSONObject): JSONObject {
        t.put("t", ultimoT(t)); e.cambios["t/${t.getInt("id")}"] = hora(); return t
    }

    private fun ultimoT(t: JSONObject) = t.getJSONArray("msgs").let { m -> if (m.length() == 0) t.optString("created") else m.getJSONObject(m.length() - 1).getString("t") }

    private fun siguienteId(t: JSONObject) = lista(t.getJSONArray("msgs")).maxOfOrNull { it.getInt("id") }?.plus(1) ?: 1

    private fun empresa(id: Int) = empresas[id] ?: throw Error(404, "No existe la empresa $id")

    private fun miEmpresa(u: JSONObject, id: Int): Empresa {
        if (!u.getJSONObject("empresas").has(id.toString())) throw Error(403, "No tienes acceso a esa empresa.")
        return empresa(id)
    }

    private fun ticketDe(e: Empresa, num: String) = e.tickets[num.toIntOrNull()] ?: throw Error(404, "No existe el ticket #$num")

    private fun usuarioPorId(id: String) = usuarios.first { it.getString("id") == id }

    private fun vistaUsuario(u: JSONObject) = JSONObject().put("id", u.getString("id")).put("name", u.getString("name"))
        .put("email", u.getString("email")).put("avatar", JSONObject.NULL).put("is_super", false).put("prefs", u.getJSONObject("prefs"))

    private fun agentes(e: Empresa) = JSONArray(usuarios.filter { it.getJSONObject("empresas").has(e.id.toString()) }.map {
        JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("short", it.getString("short"))
            .put("role", it.getJSONObject("empresas").getString(e.id.toString()))
            .put("pres", it.getJSONObject("prefs").optString("pres", "off")).put("avatar", JSONObject.NULL)
    })

    private class Parte(val nombre: String, val archivo: String?, val tipo: String, val datos: ByteArray)

    private fun multipart(cuerpo: ByteArray, ex: HttpExchange): List<Parte> {
        val limite = ("--" + (ex.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=", "")).toByteArray()
        if (limite.size <= 2) throw Error(400, "Se esperaba multipart/form-data")
        val partes = ArrayList<Parte>()
        var i = indice(cuerpo, limite, 0)
        while (i >= 0) {
            val inicio = i + limite.size + 2              // tras el límite y su CRLF
            val fin = indice(cuerpo, limite, inicio)
            if (fin < 0) break
            val sep = indice(cuerpo, "\r\n\r\n".toByteArray(), inicio)
            val cabeceras = String(cuerpo, inicio, sep - inicio)
            val datos = cuerpo.copyOfRange(sep + 4, fin - 2) // sin el CRLF antes del límite
            val disp = cabeceras.lines().first { it.startsWith("Content-Disposition", true) }
            partes.add(Parte(
                Regex("name=\"([^\"]*)\"").find(disp)!!.groupValues[1],
                Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1),
                cabeceras.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim() ?: "application/octet-stream",
                datos,
            ))
            i = fin
        }
        return partes
    }

    private fun guardarArchivos(e: Empresa, partes: List<Parte>) = partes.filter { it.archivo != null }.map { p ->
        val id = "f" + UUID.randomUUID().toString().take(8)
        val k = if (p.tipo.startsWith("image/")) "img" else "doc"
        archivos[id] = Archivo(p.archivo!!, k, p.tipo, e.id, p.datos)
        JSONObject().put("id", id).put("n", p.archivo).put("k", k).put("s", if (p.datos.size < 1024) "${p.datos.size} B" else "${p.datos.size / 1024} KB")
    }

    private fun indice(a: ByteArray, b: ByteArray, desde: Int): Int {
        outer@ for (i in desde..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }

    /** Hora del servidor, siempre creciente, para que dos cambios seguidos no compartan hora. */
    private fun hora(): Instant {
        val n = Instant.now()
        ultima = if (n.isAfter(ultima)) n else ultima.plusNanos(1000)
        return ultima
    }

    private fun iso(i: Instant) = OffsetDateTime.ofInstant(i, ZoneOffset.UTC).toString()

    private fun lista(a: JSONArray) = List(a.length()) { a.getJSONObject(it) }
}
