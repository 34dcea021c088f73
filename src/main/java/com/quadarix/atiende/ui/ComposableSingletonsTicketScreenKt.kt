/*
 * Holds fixed Compose content for the ticket screen: icons, text labels and button bodies. Each is
 * a lambda stored as a property of a singleton object, so callers get the same instance every time
 * instead of building a new lambda on each recomposition. Callers pass them into slot parameters.
 * Plain () -> Unit lambdas fit icon or label slots, and RowScope lambdas fit row-based button
 * content. None holds or changes state of its own.
 */
package com.quadarix.atiende.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quadarix.atiende.ui.theme.coral

/** Static composable content shared by the ticket screen. */
internal object ComposableSingletonsTicketScreenKt {
    /**
     * The content description names the back action for screen readers. This matters because an
     * icon-only button has no visible text.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
        )
    }

    val resolveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.TaskAlt,
            contentDescription = "Resolver",
        )
    }

    /**
     * A null content description marks the icon as decorative, so screen readers skip it and
     * nearby text must carry the meaning.
     */
    val personIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Person,
            contentDescription = null,
        )
    }

    val replyToCustomerLabel: @Composable () -> Unit = {
        Text(text = "Responder al cliente")
    }

    val internalNoteLabel: @Composable () -> Unit = {
        Text(text = "Nota interna")
    }

    /**
     * This icon carries its own description, so it can be the only content of an icon button.
     */
    val removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Quitar",
        )
    }

    val attachFileIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AttachFile,
            contentDescription = "Adjuntar archivo",
        )
    }

    val takePhotoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoCamera,
            contentDescription = "Tomar foto",
        )
    }

    /**
     * The RowScope receiver makes this fit row-based slots such as Material3 Button content. It
     * cannot be passed where a plain () -> Unit is expected.
     */
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar")
    }

    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Reintentar")
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    /**
     * The icon has no description because the text after it names the action. The 4 dp spacer
     * keeps the icon and text apart inside the row.
     */
    val finishButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Stop,
            contentDescription = null,
        )
        Spacer(Modifier.width(4.dp))
        Text(text = "Terminar")
    }

    /**
     * The accented and inverted-punctuation characters are written as Unicode escapes, which keeps
     * the source file ASCII.
     */
    val finishNoteLabel: @Composable () -> Unit = {
        Text(text = "\u00bfQu\u00e9 se hizo? (opcional)")
    }

    /**
     * This uses the same icon, 4 dp spacer and text layout as finishButtonContent, so the start
     * and finish buttons share one shape.
     */
    val startSupportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
        )
        Spacer(Modifier.width(4.dp))
        Text(text = "Iniciar soporte")
    }

    // Small round coral dot
    val coralDot: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(coral),
        )
    }
}
