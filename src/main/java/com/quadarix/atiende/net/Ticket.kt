/*
 * Immutable ticket record whose getters derive open state, the last non-system message and a flag
 * from its stored fields.
 */
package com.quadarix.atiende.net

data class Ticket(
    val num: Int,
    val canal: String,
    val tieneCanal: Boolean,
    val contactoId: Int?,
    val cliente: String,
    val org: String,
    val direccion: String,
    val asunto: String,
    val estado: String,
    val prioridad: String,
    val grupo: String,
    val agente: String?,
    val etiquetas: List<String>,
    val noLeido: Boolean,
    val sla: Int?,
    val creado: String,
    val actualizado: String,
    val primeraResp: String?,
    val mensajes: List<Mensaje>,
) {
    /**
     * Any estado other than exactly "Resuelto" counts as open, including case variants.
     */
    val abierto get() = estado != "Resuelto"

    // Último mensaje que no es del sistema
    val ultimo: Mensaje? get() = mensajes.lastOrNull { it.dir != "sys" }
    /**
     * True only when canal is exactly "tel".
     */
    val soloNota get() = canal == "tel"
}
