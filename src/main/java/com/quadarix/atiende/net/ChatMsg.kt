/*
 * Immutable message value with attached files and a nullable cita.
 */
package com.quadarix.atiende.net

data class ChatMsg(val autor: String, val ts: String, val texto: String, val archivos: List<Archivo>, val cita: String?)
