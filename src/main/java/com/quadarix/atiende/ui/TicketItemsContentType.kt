/*
 * Adapts a per-message content type function to an index lookup over items.
 */
package com.quadarix.atiende.ui

import com.quadarix.atiende.net.Mensaje

class TicketItemsContentType(
    private val contentType: (Mensaje) -> Any?,
    private val items: List<Mensaje>,
) : (Int) -> Any? by { i -> contentType(items[i]) }
