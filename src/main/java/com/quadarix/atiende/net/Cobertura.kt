/*
 * Immutable value of four non-null strings, compared field by field as a data class.
 */
package com.quadarix.atiende.net

data class Cobertura(val tipo: String, val texto: String, val nivel: String, val detalle: String)
