/*
 * Orders tickets by actualizado, newest first, by passing b before a to compareValues.
 */
package com.quadarix.atiende

import com.quadarix.atiende.net.Ticket

import kotlin.comparisons.compareValues

/** Tickets: más recientemente actualizados primero. */
class ActualizadoDescendente : Comparator<Ticket> {
    override fun compare(a: Ticket, b: Ticket) = compareValues(b.actualizado, a.actualizado)
}
