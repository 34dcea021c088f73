/*
 * Immutable file value; esImagen is true only when tipo is exactly "img".
 */
package com.quadarix.atiende.net

data class Archivo(val id: String, val nombre: String, val tipo: String, val tam: String) {
    val esImagen get() = tipo == "img"
}
