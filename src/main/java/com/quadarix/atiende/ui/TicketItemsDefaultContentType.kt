/*
 * A content type function that ignores its argument and always returns null.
 */
package com.quadarix.atiende.ui

object TicketItemsDefaultContentType : (Any?) -> Any? by { null }
