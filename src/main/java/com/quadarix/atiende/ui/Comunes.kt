/*
 * Formatting and UI helpers for the support screens: they turn ISO timestamps, minute counts and
 * names into short Spanish labels, draw status pills and avatars, and move attachment bytes
 * between content URIs and cache files shared through FileProvider. The SLA pill uses the same
 * minute formatter as the rest of the screens. A shared mutable height links the reply-box
 * modifier to whatever reads LocalPieRespuesta.
 */
package com.quadarix.atiende.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.ui.theme.cielo
import com.quadarix.atiende.ui.theme.coral
import com.quadarix.atiende.ui.theme.gris
import com.quadarix.atiende.ui.theme.lila
import com.quadarix.atiende.ui.theme.mandarina
import com.quadarix.atiende.ui.theme.teal
import com.quadarix.atiende.ui.theme.verde
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Indexed by DayOfWeek.value - 1, so Monday (value 1) maps to "Lun".
 */
private val DIAS = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")
private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
private val PALETA = listOf(teal, lila, cielo, mandarina, coral, verde)

fun fecha(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    // An unparsable or offset-less string yields "" rather than throwing.
    val z = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull() ?: return ""
    var s = "%02d:%02d".format(z.hour, z.minute)
    // A future timestamp gives a negative day count, which falls into the weekday branch below.
    val d = ChronoUnit.DAYS.between(z.toLocalDate(), LocalDate.now())
    // Today shows only "HH:mm", yesterday "Ayer HH:mm", the past six days the weekday plus time,
    // and anything older the day and month without time, e.g. "3 feb".
    if (d != 0L) s = if (d == 1L) "Ayer $s" else if (d < 7) "${DIAS[z.dayOfWeek.value - 1]} $s" else "${z.dayOfMonth} ${MESES[z.monthValue - 1]}"
    return s
}

/**
 * The integer division truncates to one decimal before dividing by 10.0: 95 min gives 15 / 10.0 =
 * "1.5 h", and 3000 min gives 3000 / 144 = 20, so "2.0 d".
 */
fun minutos(m: Int?): String =
    if (m == null) "—" else if (m < 60) "$m min" else if (m < 1440) "${m / 6 / 10.0} h" else "${m / 144 / 10.0} d"

/**
 * Takes the first letter of up to two words, e.g. "ana maría lópez" gives "AM"; a blank name gives
 * "?".
 */
fun iniciales(n: String): String =
    n.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }

@Composable
fun Pastilla(texto: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        texto,
        color = color,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(99.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
fun PastillaSla(sla: Int?, estado: String) {
    // The estado checks come first, so a resolved or paused ticket never shows its SLA minutes.
    when {
        estado == "Resuelto" -> Pastilla("Resuelto", verde)
        estado == "Esperando al cliente" -> Pastilla("SLA en pausa", gris)
        sla == null -> {}
        // A negative sla means overdue by that many minutes, e.g. -90 gives "Vencido 1.5 h".
        sla < 0 -> Pastilla("Vencido ${minutos(-sla)}", coral)
        // From 0 to 30 minutes left, the pill shows raw minutes in the warning color.
        sla <= 30 -> Pastilla("$sla min", mandarina)
        else -> Pastilla(minutos(sla), teal)
    }
}

@Composable
fun Avatar(
    nombre: String,
    foto: String? = null,
    tam: Dp = 36.dp,
    color: Color = PALETA[Math.floorMod(nombre.hashCode(), PALETA.size)],
    punto: Color? = null,
) {
    // Foto de perfil en base64 → bitmap (solo se decodifica cuando cambia).
    val bmp = remember(foto) {
        // Input without a "base64," marker, undecodable base64 or bytes that BitmapFactory rejects
        // all leave bmp null, so the initials are drawn instead.
        foto?.substringAfter("base64,", "")?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    // floorMod in the default color keeps the index non-negative for negative hash codes, so a
    // given name always gets the same palette color.
    Box(Modifier.size(tam)) { // caja externa (para el punto de presencia, fuera del recorte)
        Box(
            Modifier
                .size(tam)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            if (bmp != null) {
                Image(
                    bmp,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // The initials scale with the avatar, e.g. 36 dp gives about 13 sp.
                Text(iniciales(nombre), color = color, fontSize = (tam.value * 0.36f).sp, fontWeight = FontWeight.Bold)
            }
        }
        if (punto != null) {
            // The surface-colored disc, padded by 2 dp and clipped again, leaves a ring around the
            // presence color that separates it from the photo.
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .size(tam * 0.32f)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(punto),
            )
        }
    }
}

fun colorPresencia(p: String): Color = when (p) {
    "on" -> verde
    "away" -> mandarina
    "dnd" -> coral
    else -> gris
}

// Adjuntos: leer un archivo seleccionado por el agente (metadatos + bytes) — hasta ~20 MB.
fun leerAdjunto(c: Context, uri: Uri): Adjunto? {
    var nombre = "archivo"
    var tam = -1L
    // When the provider reports no size, tam stays -1 and only the check after reading applies.
    c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst()) { it.getString(0)?.let { n -> nombre = n }; if (!it.isNull(1)) tam = it.getLong(1) } }
    // Rejects a known oversized file before any bytes are read.
    if (tam > 20_000_000L) return null
    val bytes = c.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // Read bytes are checked again because the reported size can be absent.
    if (bytes.size > 20_000_000) return null
    val ctype = c.contentResolver.getType(uri) ?: "application/octet-stream"
    return Adjunto(nombre, ctype, bytes)
}

// Uri compartible de un archivo nuevo (JPEG) en la caché local, para una foto.
fun uriFoto(c: Context): Uri {
    // Only the directory is created; the JPEG file itself is left for whatever writes to the
    // returned URI.
    val dir = File(c.cacheDir, "fotos").apply { mkdirs() }
    val f = File(dir, "foto-${System.currentTimeMillis()}.jpg")
    // getUriForFile requires a provider registered under this authority whose paths cover the
    // cache "fotos" directory, otherwise it throws.
    return FileProvider.getUriForFile(c, "${c.packageName}.archivos", f)
}

// Abrir un adjunto descargado: lo escribe en caché y lanza un chooser del sistema.
fun abrirArchivo(c: Context, nombre: String, datos: ByteArray) {
    val dir = File(c.cacheDir, "adjuntos").apply { mkdirs() }
    // Replaces path and reserved characters and caps the length, so the name cannot leave the
    // adjuntos directory; an equal name overwrites the earlier file.
    val seguro = nombre.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120)
    val f = File(dir, seguro)
    f.writeBytes(datos)
    val uri = FileProvider.getUriForFile(c, "${c.packageName}.archivos", f)
    val ext = f.extension.lowercase(Locale.ROOT)
    // The resolver's type is tried first, then the extension's MIME type, then a wildcard.
    val mime = c.contentResolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
    // Failures such as no app able to view the file are swallowed silently.
    runCatching {
        c.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                nombre,
            ),
        )
    }
}

/** Fecha corta de una tarea ("20 dic"); vacía si no tiene. */
fun fechaCorta(iso: String): String {
    // Only the first ten characters are parsed, so "2024-12-20T10:00Z" reads as a date; unparsable
    // input gives "—".
    val d = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return "—"
    return "${d.dayOfMonth} ${MESES[d.monthValue - 1]}"
}

/** Vencida: su fecha de fin ya pasó y no está "Listo". */
fun atrasada(t: com.quadarix.atiende.net.Tarea): Boolean =
    t.estado != "Listo" && runCatching { LocalDate.parse(t.fin.take(10)).isBefore(LocalDate.now()) }.getOrDefault(false)

/**
 * Distancia, en px, del borde de arriba de la caja de respuesta del detalle abierto al pie de la
 * ventana (0 sin caja). MainActivity muestra los avisos por encima, para que no la tapen.
 */
val LocalPieRespuesta = staticCompositionLocalOf { mutableIntStateOf(0) }

/** Marca la caja de respuesta de un detalle; al cerrarse el detalle, el pie vuelve a 0. */
fun Modifier.cajaDeRespuesta(): Modifier = composed {
    // composed is needed so the modifier can read the CompositionLocal at its call site.
    val pie = LocalPieRespuesta.current
    // Resets the shared height when the marked box leaves composition.
    DisposableEffect(pie) { onDispose { pie.intValue = 0 } }
    // Distance from the box's top to the root's bottom, e.g. root height 2000 px and top at 1400
    // px give 600.
    onGloballyPositioned { c -> pie.intValue = c.findRootCoordinates().size.height - c.positionInRoot().y.toInt() }
}
