/*
 * Does nothing beyond calling cargarEmpresa; any behaviour lives there.
 */
package com.quadarix.atiende

suspend fun AtiendeVM.cambiarEmpresaYCargar() { cargarEmpresa() }
