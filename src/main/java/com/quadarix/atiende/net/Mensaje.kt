package com.quadarix.atiende.net

/** Mensaje de la conversación del ticket. */
data class Mensaje(
    val id: Int, val dir: String, val autor: String, val autorId: String?,
    val ts: String, val texto: String, val archivos: List<Archivo>,
    val envio: String?, val errorEnvio: String?, val editado: Boolean,
)
