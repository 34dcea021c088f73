/*
 * Immutable value with a session's ticket number, user and start text.
 */
package com.quadarix.atiende.net

data class Sesion(val ticket: Int, val usuario: String, val inicio: String)
