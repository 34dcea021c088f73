/*
 * Main navigation tabs, each with the title shown in bars and rails.
 */
package com.quadarix.atiende

enum class Pestana(val titulo: String) { Bandeja("Bandeja"), Mensajes("Mensajes"), Tareas("Tareas"), Mas("Más") }
