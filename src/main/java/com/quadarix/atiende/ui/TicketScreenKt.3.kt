package com.quadarix.atiende.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Archivo
import com.quadarix.atiende.ui.theme.lila

// Attachment preview in the ticket screen: an image thumbnail when the attachment is a
// picture and has been loaded, otherwise a row with a file icon, its name and its size.
// Tapping either one calls the click handler.
@Composable
fun AdjuntoVista(vm: AtiendeVM, archivo: Archivo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the attachment id so that a different attachment shown in this slot starts with no
    // bitmap instead of the previous thumbnail.
    var bitmap by remember(archivo.id) { mutableStateOf<ImageBitmap?>(null) }
    // descarga la imagen al verla para pintar la miniatura
    if (archivo.esImagen) {
        // Runs once per id and is cancelled if the view leaves the screen or the id changes. Files
        // that aren't images never fetch bytes.
        LaunchedEffect(archivo.id) {
            // When this returns null, or the bytes can't be decoded as an image, the bitmap stays
            // null and the file row is shown instead.
            vm.archivo(archivo.id)?.let { bytes ->
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }
    }
    // One handler is shared by the thumbnail and the file row.
    val onClick: () -> Unit = {
        onAdjuntoClick(scope, vm, archivo, context)
    }
    // A local copy is needed because a delegated property can't be smart-cast to non-null.
    val bmp = bitmap
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = archivo.nombre,
            modifier = Modifier
                .widthIn(max = 260.dp)
                .heightIn(max = 220.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClick),
            contentScale = ContentScale.Crop
        )
    } else {
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An image still loading, or one that failed to load, keeps the image icon.
            Icon(
                if (archivo.esImagen) Icons.Filled.Image else Icons.Filled.Description,
                null,
                tint = lila
            )
            Column {
                Text(archivo.nombre, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    archivo.tam,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
