/*
 * Defines the app's colour palette, maps that give ticket status, priority and task labels a
 * colour, and a Material 3 theme wrapper. The wrapper picks the light or dark scheme from the
 * system setting and sets rounded corner shapes.
 */
package com.quadarix.atiende.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val Bosque = Color(0xFF0F2D29)
val Pino   = Color(0xFF0D5C55)
val Menta  = Color(0xFFC4ECD9)
val Teal   = Color(0xFF138A7E)
val Cielo  = Color(0xFF4C94DC)
val Lila   = Color(0xFF8B72D8)
val Mandarina = Color(0xFFE9953F)
val Coral  = Color(0xFFDE5539)
val Verde  = Color(0xFF4FBF93)
val Gris   = Color(0xFF8A9994)

// Color por estado
val COLOR_ESTADO = mapOf(
    "Nuevo"               to Cielo,
    "Abierto"             to Mandarina,
    "Esperando al cliente" to Lila,
    "En espera de terceros" to Gris,
    "Resuelto"            to Verde,
)
/**
 * Lookups use the exact label text, so a label missing from the map yields null; Urgente and
 * Crítica share Coral.
 */
val COLOR_PRIORIDAD = mapOf(
    "Urgente" to Coral, "Alta" to Mandarina, "Media" to Cielo,
    "Baja" to Gris, "Crítica" to Coral,
)

/**
 * Task states run from Gris for not started to Verde for done, with Coral marking a blocked task.
 */
val COLOR_TAREA = mapOf(
    "Sin empezar" to Gris,
    "En curso"    to Mandarina,
    "Atorado"     to Coral,
    "En revisión" to Lila,
    "Listo"       to Verde,
)

/**
 * Colour roles not set here keep the Material 3 light defaults; the outline's leading alpha byte
 * 0x29 makes it a faint tint of the dark text colour.
 */
private val claro = lightColorScheme(
    primary = Pino, onPrimary = Color(0xFFF1FBF7),
    primaryContainer = Menta, onPrimaryContainer = Bosque,
    secondary = Teal,
    background = Color(0xFFEEF2EF),
    surface = Color(0xFFFBFCFB), onSurface = Color(0xFF10231F),
    surfaceVariant = Color(0xFFF4F7F5), onSurfaceVariant = Color(0xFF586A65),
    error = Coral, outline = Color(0x2910231F),
)

/**
 * The dark scheme uses lighter greens for primary and a translucent white outline, so borders stay
 * visible on the dark surfaces.
 */
private val oscuro = darkColorScheme(
    primary = Color(0xFF5CD0B4), onPrimary = Color(0xFF06201C),
    primaryContainer = Color(0xFF173D37), onPrimaryContainer = Menta,
    secondary = Color(0xFF3CC0AD),
    background = Color(0xFF0B1312),
    surface = Color(0xFF121D1C), onSurface = Color(0xFFE5EFEC),
    surfaceVariant = Color(0xFF172423), onSurfaceVariant = Color(0xFF9DB0AA),
    error = Color(0xFFF07A5F), outline = Color(0x26FFFFFF),
)

@Composable
fun AtiendeTema(content: @Composable () -> Unit) {
    // Small, medium and large shapes round their corners by 10, 14 and 18 dp.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) oscuro else claro,
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(18.dp),
        ),
        content = content
    )
}
