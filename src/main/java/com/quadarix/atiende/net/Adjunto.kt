package com.quadarix.atiende.net

/** Adjunto (bytes + nombre + tipo). */
class Adjunto(val nombre: String, val tipo: String, val datos: ByteArray)
