package com.quadarix.atiende

/**
 * Reloads by calling cargarEmpresa, the same single step cambiarEmpresaYCargar takes.
 */
suspend fun AtiendeVM.recargarDatos() { cargarEmpresa() }
