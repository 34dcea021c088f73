/*
 * Exception with a fixed Spanish message asking the user to sign in again.
 */
package com.quadarix.atiende.net

class SesionTerminada : Exception("Tu sesión terminó. Inicia sesión de nuevo.")
