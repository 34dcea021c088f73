package com.quadarix.atiende.net

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP de la API JSON de Atiende. La sesión va en una cookie que se
 * guarda en prefs cifradas; un 401 fuera del login cierra la sesión.
 */
class Cliente(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "atiende_sesion",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    // Volatile: la lee el hilo que pide, la escribe el hilo que entra/cierra.
    @Volatile
    private var cookie: String? = prefs.getString(COOKIE, null)
    val tieneSesion: Boolean get() = cookie != null

    /** Empresa activa. 0 = sin fijar. */
    var empresa: Int
        get() = prefs.getInt("empresa", 0)
        set(v) { prefs.edit().putInt("empresa", v).apply() }

    /** Fecha 'desde' guardada; null si no hay ninguna. */
    var desde: String?
        get() = prefs.getString("desde", null)
        set(v) { prefs.edit().putString("desde", v).apply() }

    /**
     * This clears every preference, not only the cookie. After logout or a 401, empresa reads 0
     * and desde reads null.
     */
    fun cerrar() {
        cookie = null
        prefs.edit().clear().apply()
    }

    suspend fun get(ruta: String): JSONObject = JSONObject(texto("GET", ruta, null))

    /** Para rutas que devuelven un arreglo JSON → JSONArray, no JSONObject. */
    suspend fun getArreglo(ruta: String): JSONArray = JSONArray(texto("GET", ruta, null))

    suspend fun post(ruta: String, cuerpo: JSONObject? = null): JSONObject = obj("POST", ruta, cuerpo)

    suspend fun patch(ruta: String, cuerpo: JSONObject?): JSONObject = obj("PATCH", ruta, cuerpo)

    suspend fun put(ruta: String, cuerpo: JSONObject?): JSONObject = obj("PUT", ruta, cuerpo)

    /** Respuesta binaria, leída en hilo IO. */
    suspend fun bytes(ruta: String): ByteArray = withContext(Dispatchers.IO) { pedir("GET", ruta, null) }

    /** Envío multipart/form-data armado a mano: campos de texto y archivos adjuntos. */
    suspend fun multipart(ruta: String, campos: Map<String, String>, archivos: List<Adjunto>, campoArchivo: String = "archivos"): JSONObject =
        withContext(Dispatchers.IO) {
            // The boundary is "----atiende" followed by 32 hex characters from a random UUID. This
            // keeps it from appearing inside the attached data.
            val b = "----atiende" + java.util.UUID.randomUUID().toString().replace("-", "")
            val out = java.io.ByteArrayOutputStream()
            fun l(s: String) { out.write((s + "\r\n").toByteArray()) }
            campos.forEach { (k, v) -> l("--$b"); l("Content-Disposition: form-data; name=\"$k\""); l(""); l(v) }
            archivos.forEach { a ->
                // Normalizar el nombre antes de interpolarlo en el header: una comilla
                // o un salto de línea en el nombre rompería el multipart.
                val nombre = a.nombre.replace("\"", "'").replace("\r", "").replace("\n", "")
                l("--$b"); l("Content-Disposition: form-data; name=\"$campoArchivo\"; filename=\"$nombre\"")
                l("Content-Type: ${a.tipo}"); l(""); out.write(a.datos); l("")
            }
            // The closing delimiter is the boundary followed by "--". Each part ends with a CRLF
            // before the next boundary.
            l("--$b--")
            val resp = pedir("POST", ruta, Cuerpo(out.toByteArray(), "multipart/form-data; boundary=$b"))
            // An empty or blank response parses as {}.
            JSONObject(String(resp, Charsets.UTF_8).ifBlank { "{}" })
        }

    /** Login: el servidor responde con la cookie de sesión, que guarda guardarCookie. */
    suspend fun entrar(correo: String, clave: String) = withContext(Dispatchers.IO) {
        val cuerpo = JSONObject().put("email", correo).put("password", clave).put("remember", true)
        // autenticar=true skips the cookie check and the 401 logout. Wrong credentials therefore
        // surface as ApiException(401), not SesionTerminada.
        pedir("POST", "/api/login", Cuerpo(cuerpo.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8"), autenticar = true)
        Unit
    }

    private suspend fun obj(metodo: String, ruta: String, cuerpo: JSONObject?): JSONObject {
        val t = texto(metodo, ruta, cuerpo).trim()
        // A literal "null" body is treated like an empty one.
        return if (t.isEmpty() || t == "null") JSONObject() else JSONObject(t)
    }

    private suspend fun texto(metodo: String, ruta: String, cuerpo: JSONObject?): String =
        withContext(Dispatchers.IO) {
            String(pedir(metodo, ruta, cuerpo?.let {
                Cuerpo(it.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
            }), Charsets.UTF_8)
        }

    private class Cuerpo(val datos: ByteArray, val tipo: String)

    /** Una sola petición HTTP. [autenticar] true solo en /api/login. */
    private fun pedir(metodo: String, ruta: String, cuerpo: Cuerpo?, autenticar: Boolean = false): ByteArray {
        // Sin cookie y no es el login: sesión terminada.
        if (!autenticar && cookie == null) throw SesionTerminada()
        val conn = URL(com.quadarix.atiende.BuildConfig.BASE_URL + ruta).openConnection() as HttpURLConnection
        try {
            // PATCH no es nativo de HttpURLConnection: se manda POST + override.
            conn.requestMethod = if (metodo == "PATCH") "POST" else metodo
            if (metodo == "PATCH") conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            // A 3xx is not followed. It falls into the error branch as an ApiException.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "Atiende-Android/${com.quadarix.atiende.BuildConfig.VERSION_NAME}")
            conn.setRequestProperty("X-Requested-With", "atiende")
            conn.setRequestProperty("Accept", "application/json, */*")
            cookie?.let { conn.setRequestProperty("Cookie", it) }
            cuerpo?.let {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", it.tipo)
                // The declared length must match the bytes written exactly. In return, the body is
                // streamed without being buffered again.
                conn.setFixedLengthStreamingMode(it.datos.size)
                conn.outputStream.use { os -> os.write(it.datos) }
            }
            val status = conn.responseCode
            // The cookie is read before the status is checked, so a Set-Cookie that arrives with
            // an error response is still applied or cleared.
            guardarCookie(conn)
            return when {
                // A 204 returns an empty array. obj turns that into an empty JSONObject.
                status in 200..299 -> if (status == 204) byteArrayOf() else conn.inputStream.use { it.readBytes() }
                else -> {
                    // The error body is read in every error case, but detalle uses it only when
                    // the status is not a 401 outside the login.
                    val err = conn.errorStream?.bufferedReader()?.use { it.readText() }
                    // Sesión vencida: un 401 fuera del login cierra la sesión.
                    if (status == 401 && !autenticar) {
                        cerrar()
                        throw SesionTerminada()
                    } else throw ApiException(status, detalle(status, err))
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun guardarCookie(conn: HttpURLConnection) {
        conn.headerFields.entries
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value }
            .forEach { set ->
                val par = set.substringBefore(';')
                val nombre = par.substringBefore('=').trim()
                // Only a cookie whose name ends in "atiende_s" is kept, stored as "name=value"
                // with its attributes dropped. Other cookies are ignored.
                if (nombre.endsWith("atiende_s")) {
                    val valor = par.substringAfter('=', "").trim()
                    // An empty value, Max-Age=0 or an expiry at the 1970 epoch means the server
                    // deleted the session, so it is closed locally.
                    if (valor.isEmpty()
                        || set.contains("Max-Age=0", ignoreCase = true)
                        || set.contains("expires=Thu, 01 Jan 1970", ignoreCase = true)
                    ) cerrar()
                    else {
                        cookie = "$nombre=$valor"
                        prefs.edit().putString(COOKIE, cookie).apply()
                    }
                }
            }
    }

    private fun detalle(status: Int, cuerpo: String?): String {
        // A missing or non-JSON body makes runCatching yield null, so the fixed messages apply.
        // For example, a 503 with no "detail" gives "El servidor tuvo un problema (503)…".
        val d = runCatching { JSONObject(cuerpo ?: "").opt("detail") }.getOrNull()
        return when {
            d is String && d.isNotBlank() -> d
            status == 429 -> "Demasiados intentos. Espera unos minutos."
            status >= 500 -> "El servidor tuvo un problema ($status). Intenta de nuevo."
            else -> "Error $status"
        }
    }

    companion object {
        private const val COOKIE = "cookie"

        /** Escape de UNA sola variable en rutas (p. ej. correos con `+`). */
        fun esc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }
}
