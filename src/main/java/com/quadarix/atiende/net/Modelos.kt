/*
 * Turns JSON objects into the app's model objects and holds the fixed label lists for ticket
 * statuses, priorities, task statuses and channels. Two private helpers underpin the parsers: txt
 * maps a null, missing or empty string to null, and lista walks an optional array, keeping only
 * object entries that map to a value. Required fields are read with get* calls, so a missing one
 * throws JSONException out of the public parser, while optional fields fall back to defaults.
 * Attachments and chat messages have shared parsers reused by tickets, chats and tasks.
 */
package com.quadarix.atiende.net

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ── Etiquetas del sistema ──
val ESTADOS = listOf("Nuevo", "Abierto", "Esperando al cliente", "En espera de terceros", "Resuelto")
val PRIORIDADES = listOf("Urgente", "Alta", "Media", "Baja")
/**
 * The defaults in tarea ("Sin empezar" for status, "Media" for priority) are entries of this list
 * and of PRIORIDADES.
 */
val ESTADOS_TAREA = listOf("Sin empezar", "En curso", "Atorado", "En revisión", "Listo")
// Clave = código de canal, valor = etiqueta visible.
val CANALES = mapOf(
    "mail" to "Correo", "tg" to "Telegram", "wa" to "WhatsApp",
    "web" to "Portal", "tel" to "Teléfono",
)

// ── Parseo de JSON → modelos ──
private fun JSONObject.txt(k: String): String? =
    if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }

/**
 * A null array gives an empty list, and entries that are not objects, or for which f returns null,
 * are dropped, so result indices may not match the source.
 */
private fun <T> JSONArray?.lista(f: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it)?.let(f) }
}

/**
 * Throws if id, name or email is missing; prefs falls back to an empty object.
 */
@Throws(JSONException::class)
fun usuario(j: JSONObject) = Usuario(
    j.getString("id"), j.getString("name"), j.getString("email"), j.txt("avatar"),
    j.optBoolean("is_super"), j.optJSONObject("prefs") ?: JSONObject(),
)

fun empresas(a: JSONArray) = a.lista {
    Empresa(it.getInt("id"), it.getString("slug"), it.getString("name"), it.getString("role"))
}

fun agentes(a: JSONArray) = a.lista {
    Agente(
        it.getString("id"), it.getString("name"), it.getString("short"),
        it.getString("role"), it.optString("pres", "off"), it.txt("avatar"),
    )
}

private fun archivos(a: JSONArray?) = a.lista {
    Archivo(it.getString("id"), it.optString("n"), it.optString("k"), it.optString("s"))
}

/**
 * msg reads the message id and direction with getInt and getString, so one malformed message makes
 * the whole ticket fail.
 */
fun ticket(j: JSONObject): Ticket {
    fun JSONObject.msg() = Mensaje(
        getInt("id"), getString("d"), optString("a"), txt("au"), optString("t"),
        optString("x"), archivos(optJSONArray("f")), txt("ss"), txt("se"), optBoolean("ed"),
    )
    // The nullable ints cid and sla are checked with isNull first, because getInt would throw on a
    // null value.
    return Ticket(
        num = j.getInt("id"), canal = j.optString("ch"), tieneCanal = !j.isNull("chid"),
        contactoId = if (j.isNull("cid")) null else j.getInt("cid"),
        cliente = j.optString("who"), org = j.optString("org"), direccion = j.optString("addr"),
        asunto = j.optString("sub"), estado = j.optString("st"), prioridad = j.optString("pri"),
        grupo = j.optString("grp"), agente = j.txt("ag"),
        etiquetas = j.optJSONArray("tags")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: emptyList(),
        noLeido = j.optBoolean("unread"),
        sla = if (j.isNull("sla")) null else j.getInt("sla"),
        creado = j.optString("created"), actualizado = j.optString("t"), primeraResp = j.txt("frt"),
        mensajes = j.optJSONArray("msgs").lista { it.msg() },
    )
}

fun sesiones(a: JSONArray?) = a.lista {
    // user puede venir como número o texto.
    Sesion(it.getInt("ticket"), it.get("user").toString(), it.optString("inicio"))
}

fun coberturas(o: JSONObject?): Map<Int, List<Cobertura>> {
    if (o == null) return emptyMap()
    // Keys must be integer strings, for example "17" becomes 17, and a key whose value is not an
    // array maps to an empty list.
    return o.keys()?.asSequence()?.associate { k ->
        k.toInt() to (o.optJSONArray(k).lista {
            Cobertura(it.optString("tipo_txt"), it.optString("texto"), it.optString("nivel"), it.optString("detalle"))
        })
    } ?: emptyMap()
}

/**
 * The quoted text is null when there is no "q" object.
 */
private fun chatMsg(j: JSONObject): ChatMsg {
    val q = j.optJSONObject("q")
    return ChatMsg(
        j.optString("a"), j.optString("ts"), j.optString("x"),
        archivos(j.optJSONArray("f")), q?.optString("x"),
    )
}

fun chat(j: JSONObject): Chat = Chat(
    id = j.getString("id"),
    miembros = j.optJSONArray("mem")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
    grupo = j.txt("grp"),
    mensajes = j.optJSONArray("msgs").lista(::chatMsg),
    json = j,
)

fun tarea(j: JSONObject): Tarea = Tarea(
    id = j.optLong("id"), titulo = j.optString("t", "Tarea"),
    agente = j.txt("ag"), asigno = j.txt("by"),
    estado = j.optString("st", "Sin empezar"), prioridad = j.optString("pri", "Media"),
    inicio = j.optString("s"), fin = j.optString("e"),
    ticket = if (j.isNull("tk") || !j.has("tk")) null else j.optInt("tk"),
    subtareas = j.optJSONArray("subs")?.let { a ->
        (0 until a.length()).mapNotNull {
            // Each subtask is a [title, flag] array; ["Llamar", 1] becomes ("Llamar", true), and
            // any other flag gives false.
            a.optJSONArray(it)?.let { t -> t.optString(0) to (t.optInt(1) == 1) }
        }
    } ?: emptyList(),
    actualizaciones = j.optJSONArray("upd").lista(::chatMsg),
    json = j,
)
