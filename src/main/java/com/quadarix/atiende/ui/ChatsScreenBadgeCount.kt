/*
 * Shows the integer given at construction as text within a Compose row scope.
 */
package com.quadarix.atiende.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ChatsScreenBadgeCount(private val n: Int) {
    @Composable
    fun RowScope.Content() {
        // Decimal string, so 7 shows as "7" and -3 as "-3".
        Text(n.toString())
    }
}
