/*
 * Renders the message at index i of items as a Burbuja for ticket t inside a lazy list item; i
 * must lie within items' bounds.
 */
package com.quadarix.atiende.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Mensaje
import com.quadarix.atiende.net.Ticket

@Composable
fun LazyItemScope.TicketItem(
    items: List<Mensaje>,
    vm: AtiendeVM,
    t: Ticket,
    i: Int,
) {
    Burbuja(vm, t, items[i])
}
