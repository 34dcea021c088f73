// Stand-in: la pila HTTP del dispositivo. Bajo Robolectric, HttpURLConnection es la del JDK, que en
// un POST de longitud fija que recibe 401 cierra la conexión y pierde el cuerpo del error; la de
// Android lo entrega por getErrorStream(). Esta conexión guarda el cuerpo de la petición y la envía
// con el HttpClient del JDK, y entrega respuesta, cabeceras y cuerpo de error como Android.
package stubs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class RedAndroid(u: URL) : HttpURLConnection(u) {
    private val cuerpo = ByteArrayOutputStream()
    private var respuesta: HttpResponse<ByteArray>? = null

    override fun connect() {}
    override fun disconnect() {}
    override fun usingProxy() = false
    override fun getOutputStream(): OutputStream = cuerpo

    private fun enviar(): HttpResponse<ByteArray> = respuesta ?: run {
        val p = HttpRequest.newBuilder(url.toURI()).timeout(Duration.ofMillis(if (readTimeout > 0) readTimeout.toLong() else 60_000))
        requestProperties.forEach { (k, v) -> v.forEach { p.header(k, it) } }
        p.method(requestMethod, if (doOutput) HttpRequest.BodyPublishers.ofByteArray(cuerpo.toByteArray()) else HttpRequest.BodyPublishers.noBody())
        cliente.send(p.build(), HttpResponse.BodyHandlers.ofByteArray()).also { respuesta = it; connected = true }
    }

    override fun getResponseCode() = enviar().statusCode()
    override fun getInputStream(): InputStream =
        if (getResponseCode() >= 400) throw IOException("HTTP ${getResponseCode()}") else enviar().body().inputStream()
    override fun getErrorStream(): InputStream? = if (getResponseCode() >= 400) enviar().body().inputStream() else null
    override fun getHeaderFields(): Map<String, List<String>> = enviar().headers().map()
    override fun getHeaderField(name: String): String? = enviar().headers().firstValue(name).orElse(null)
    override fun getContentLengthLong() = enviar().headers().firstValueAsLong("content-length").orElse(-1)

    companion object {
        private val cliente = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()

        /** Una vez por JVM: http y https pasan por esta conexión. */
        fun instalar() {
            runCatching {
                URL.setURLStreamHandlerFactory { p ->
                    if (p == "http" || p == "https") object : URLStreamHandler() { override fun openConnection(u: URL) = RedAndroid(u) } else null
                }
            }
        }
    }
}
