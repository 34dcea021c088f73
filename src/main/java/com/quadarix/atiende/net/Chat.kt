/*
 * Immutable chat value holding members, a nullable grupo, messages and a JSONObject.
 */
package com.quadarix.atiende.net

import org.json.JSONObject

data class Chat(val id: String, val miembros: List<String>, val grupo: String?, val mensajes: List<ChatMsg>, val json: JSONObject)
