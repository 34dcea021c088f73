/*
 * Immutable value with an integer id and three non-null strings, compared by value.
 */
package com.quadarix.atiende.net

data class Empresa(val id: Int, val slug: String, val nombre: String, val rol: String)
