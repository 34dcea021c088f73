/*
 * Turns a per-message key function into an index lookup over items.
 */
package com.quadarix.atiende.ui

import com.quadarix.atiende.net.Mensaje

class TicketItemsKey(
    private val key: (Mensaje) -> Any?,
    private val items: List<Mensaje>,
) : (Int) -> Any? by { i -> key(items[i]) }
