package com.quadarix.atiende.net

/** Respuesta de error del servidor: el estado HTTP y el mensaje que mostrar. */
class ApiException(val status: Int, detalle: String) : Exception(detalle)
