package com.quadarix.atiende.notif

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quadarix.atiende.net.Cliente
import com.quadarix.atiende.net.SesionTerminada
import com.quadarix.atiende.net.chat
import com.quadarix.atiende.net.ticket

/**
 * Revisión en segundo plano.
 * Cada ~15 min le pregunta al servidor `/cambios?desde=` y notifica de lo
 * NUEVO que sea para este usuario: ticket suyo (o sin agente todavía) con
 * mensaje entrante, o chat donde participe. Silencio si no hay nada.
 */
class Revisor(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val cli = Cliente(applicationContext)
        val desde = cli.desde ?: return Result.success()      // sin marca de tiempo: nada que revisar
        if (!cli.tieneSesion || cli.empresa == 0) return Result.success()
        return try {
            // desde is escaped so the timestamp reaches the server intact in the query.
            val d = cli.get("/api/t/${cli.empresa}/cambios?desde=${Cliente.esc(desde)}")
            val yo = cli.get("/api/me").getJSONObject("user").getString("id")
            val tickets = d.getJSONArray("tickets")
            for (i in 0 until tickets.length()) {
                val t = ticket(tickets.getJSONObject(i))
                val ult = t.mensajes.lastOrNull() ?: continue
                val mio = t.agente == null || t.agente == yo   // sin agente asignado también cuenta
                // Only the latest message counts: a ticket whose last message is outgoing stays
                // silent.
                if (ult.dir == "in" && mio) Avisos.ticket(applicationContext, t)
            }
            val chats = d.getJSONObject("docs").optJSONArray("chats")
            if (chats != null) for (i in 0 until chats.length()) {
                val c = chat(chats.getJSONObject(i))
                val ult = c.mensajes.lastOrNull() ?: continue
                // Chats are filtered by time too. Only a message from someone else, newer than the
                // previous mark, notifies. Timestamps that fail to parse count as old.
                if (yo in c.miembros && ult.autor != yo &&
                    runCatching { java.time.OffsetDateTime.parse(ult.ts)
                        .isAfter(java.time.OffsetDateTime.parse(desde)) }.getOrDefault(false))
                    // Chats without a group name get a generic title.
                    Avisos.chat(applicationContext,
                        c.grupo?.let { "# $it" } ?: "Mensaje del equipo", ult.texto)
            }
            // The server's own now becomes the next starting mark. It is saved only after every
            // notification is built, so a failed run is fetched again on retry.
            cli.desde = d.getString("now")
            Result.success()
        } catch (e: SesionTerminada) {
            Result.success()                    // sin sesión: no reintenta
        } catch (e: Exception) {
            Result.retry()                      // fallo de red o del servidor: reintentar luego
        }
    }
}
