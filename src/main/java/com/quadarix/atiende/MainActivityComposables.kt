/*
 * Shared Compose helpers: an 8 dp spacer for use inside a column, and a box that centers a message
 * in the theme's muted text color.
 */
package com.quadarix.atiende

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Espaciado en la barra de navegación lateral. */
@Composable
internal fun ColumnScope.NavigationRailSpacer() { Spacer(Modifier.height(8.dp)) }

/** Texto centrado genérico. */
@Composable
internal fun CenteredText(txt: String) {
    // Fills the space the caller gives it, with 32 dp padding so the text stays clear of the
    // edges.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        // The color comes from the current MaterialTheme scheme, so it follows theme changes.
        Text(txt, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
