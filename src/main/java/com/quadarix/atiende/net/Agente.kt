/*
 * Immutable value with six strings, where only avatar may be null.
 */
package com.quadarix.atiende.net

data class Agente(
    val id: String, val nombre: String, val corto: String,
    val rol: String, val pres: String, val avatar: String?
)
