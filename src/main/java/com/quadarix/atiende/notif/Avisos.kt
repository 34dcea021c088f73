package com.quadarix.atiende.notif

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.quadarix.atiende.MainActivity
import com.quadarix.atiende.R
import com.quadarix.atiende.net.Ticket
import java.util.concurrent.TimeUnit

/**
 * Notificaciones locales de Atiende. Cada teléfono revisa el servidor por su
 * cuenta cada ~15 min. Son de categoría mensaje.
 */
object Avisos {

    /**
     * Channel ids. Changing one creates a new channel, and the old one stays in the system
     * settings.
     */
    private const val CANAL_TICKETS = "tickets"
    private const val CANAL_CHAT = "chat"

    /** Canales de notificación. Tickets con importancia alta;
     *  el chat interno, con la normal. */
    fun crearCanales(c: Context) {
        // Creating a channel that already exists keeps its importance; only its name and
        // description are updated.
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            CANAL_TICKETS, "Tickets", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Tickets nuevos y respuestas de clientes" })
        nm.createNotificationChannel(NotificationChannel(
            CANAL_CHAT, "Chat del equipo", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Mensajes de tus compañeros" })
    }

    /**
     * Before API 33 posting needs no runtime permission. From 33 on, without POST_NOTIFICATIONS
     * every notification here is silently skipped.
     */
    private fun puede(c: Context) = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Abrir la app al tocar. [ticket] va como extra del intent. */
    private fun abrir(c: Context, ticket: Int? = null): PendingIntent {
        val i = android.content.Intent(c, MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
        ticket?.let { i.putExtra("ticket", it) }
        // Each ticket gets its own request code. With FLAG_UPDATE_CURRENT, a shared code would
        // overwrite the ticket extra of an earlier notification. Intents without a ticket share
        // code 0.
        return PendingIntent.getActivity(c, ticket ?: 0, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Un cambio de ticket. El id estable (num) hace que un golpe de tres
     *  mensajes sea UNA notificación con el último, no tres pilas. */
    fun ticket(c: Context, t: Ticket) {
        if (!puede(c)) return
        val ult = t.ultimo
        // The collapsed text shows at most 140 characters of the last message, or the subject if
        // there is none. The expanded view shows both in full.
        NotificationManagerCompat.from(c).notify(t.num,
            NotificationCompat.Builder(c, CANAL_TICKETS)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("${t.cliente} · #${t.num}")
                .setContentText(ult?.texto?.take(140) ?: t.asunto)
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText("${t.asunto}\n${ult?.texto ?: ""}"))
                .setContentIntent(abrir(c, t.num))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .build())
    }

    /** Un mensaje del chat del equipo. */
    fun chat(c: Context, quien: String, texto: String) {
        if (!puede(c)) return
        // The id comes from the title, so each sender or group keeps a single notification,
        // replaced by its latest message.
        NotificationManagerCompat.from(c).notify(quien.hashCode(),
            NotificationCompat.Builder(c, CANAL_CHAT)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(quien)
                .setContentText(texto.ifBlank { "Te mandó un archivo" })
                .setContentIntent(abrir(c))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .build())
    }

    /** Programar la revisión periódica: cada 15 min, con red conectada. */
    fun programar(c: Context) {
        // 15 minutes is WorkManager's minimum periodic interval; the system may run it later.
        val req = PeriodicWorkRequestBuilder<Revisor>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled job untouched, so calling this again does not reset its
        // timer.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("revisar",
            ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /**
     * Uses the same unique name as programar.
     */
    fun cancelar(c: Context): Operation = WorkManager.getInstance(c).cancelUniqueWork("revisar")
}
