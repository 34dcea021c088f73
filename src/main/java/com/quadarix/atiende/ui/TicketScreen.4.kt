package com.quadarix.atiende.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Archivo
import com.quadarix.atiende.net.Mensaje
import com.quadarix.atiende.net.Ticket
import com.quadarix.atiende.ui.theme.coral
import com.quadarix.atiende.ui.theme.mandarina
import com.quadarix.atiende.ui.theme.teal

@Composable
private fun Burbuja(vm: AtiendeVM, ticket: Ticket, mensaje: Mensaje) {
  // System messages render as a centred pill with no author or delivery status, and the early
  // return skips the bubble layout below.
  if (mensaje.dir == "sys") {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
      Text(mensaje.texto + " · " + fecha(mensaje.ts), fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.clip(RoundedCornerShape(99.dp))
          .background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 10.dp, vertical = 3.dp))
    }
    return
  }
  val out = mensaje.dir == "out"
  val nota = mensaje.dir == "note"
  // Outgoing messages sit right, internal notes centred, and anything else (incoming) left.
  val align = when { out -> Alignment.End; nota -> Alignment.CenterHorizontally; else -> Alignment.Start }
  Column(Modifier.fillMaxWidth(), horizontalAlignment = align) {
    // An unknown or null delivery state adds no status suffix.
    val estado = when (mensaje.envio) {
      "enviando" -> " · enviando…"; "enviado" -> " · ✓"; "entregado" -> " · ✓✓"; "leído" -> " · ✓✓ leído"
      "en portal" -> " · en el portal"; "falló" -> " · No salió"; else -> ""
    }
    val tipo = if (nota) "Nota interna · " else ""
    Text(tipo + mensaje.autor + " · " + fecha(mensaje.ts) + estado,
      fontSize = 11.5.sp, color = if (mensaje.envio == "falló") coral else MaterialTheme.colorScheme.onSurfaceVariant)

    val bg = when {
      nota -> mandarina.copy(alpha = 0.13f)
      out -> teal.copy(alpha = 0.16f)
      else -> MaterialTheme.colorScheme.surface
    }
    Column(
      modifier = Modifier
        .widthIn(max = 320.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(bg)
        .then(if (nota) Modifier.border(1.dp, mandarina, RoundedCornerShape(14.dp)) else Modifier)
        .padding(10.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Blank text is skipped so a message with only attachments shows no empty line.
      mensaje.texto.takeIf { it.isNotBlank() }?.let { Text(it) }
      mensaje.archivos.forEach { a -> AdjuntoVista(vm, a) }
    }

    if (mensaje.envio == "falló") {
      mensaje.errorEnvio?.let {
        Text(it, fontSize = 12.sp, color = coral,
          modifier = Modifier.widthIn(max = 320.dp))
      }
      TextButton(onClick = { reintentar(vm, ticket, mensaje) }) { Text("Reintentar") }
    }
  }
}

/**
 * Removes the failed message first so it is not shown alongside the resent copy, which reuses the
 * same text and attachments.
 */
private fun reintentar(vm: AtiendeVM, ticket: Ticket, mensaje: Mensaje) {
  // quita el fallido y lo vuelve a enviar con los mismos adjuntos
  vm.eliminarMensaje(mensaje.id)
  vm.enviarMensaje(ticket, mensaje.texto, mensaje.archivos)
}

@Composable
fun AdjuntoVista(vm: AtiendeVM, archivo: Archivo) {
  // The MIME type is lowercased so values like "IMAGE/PNG" still count as images.
  val esImagen = archivo.mime.lowercase().startsWith("image/")
  var bytes by remember { mutableStateOf<ByteArray?>(null) }
  var abierto by remember { mutableStateOf(false) }
  // Keyed on the hash, so a different attachment fetches again. Non-images never download, and an
  // image with no hash stays on the loading text.
  LaunchedEffect(archivo.sha256) {
    if (esImagen) archivo.sha256?.let { bytes = vm.descargarAdjunto(it, archivo.mime) }
  }
  when {
    esImagen -> {
      // If decoding fails, the loading placeholder stays in place.
      val imagen = bytes?.decodificar()
      if (imagen != null) {
        Image(imagen, archivo.nombre, Modifier
          .clip(RoundedCornerShape(10.dp)).clickable { abierto = true }
          .sizeIn(maxWidth = 300.dp, maxHeight = 300.dp), contentScale = ContentScale.Fit)
      } else {
        Text("🖼️  ${archivo.nombre} · cargando…", fontSize = 12.sp)
      }
    }
    else -> {
      // A prefix match also accepts MIME types with parameters after "application/pdf".
      val icono = if (archivo.mime.lowercase().startsWith("application/pdf")) "📕" else "📎"
      Text("$icono  ${archivo.nombre}  (${Format.tamano(archivo.tam)})", fontSize = 13.sp)
    }
  }
  // The dialog opens only once bytes exist. `bytes` is a delegated property, so it needs `!!`
  // despite the null check.
  if (abierto && bytes != null) {
    Dialog(onDismissRequest = { abierto = false }) {
      Box(Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.85f).clip(RoundedCornerShape(8.dp)).background(Color.Black),
        contentAlignment = Alignment.Center) { ImagenDlg(bytes!!) }
    }
  }
}
