package com.quadarix.atiende.net

import org.json.JSONObject

/** Una tarea. */
data class Tarea(
    val id: Long,
    val titulo: String,
    val agente: String?,
    val asigno: String?,
    val estado: String,
    val prioridad: String,
    val inicio: String,
    val fin: String,
    val ticket: Int?,
    val subtareas: List<Pair<String, Boolean>>,
    val actualizaciones: List<ChatMsg>,
    val json: JSONObject,
)
