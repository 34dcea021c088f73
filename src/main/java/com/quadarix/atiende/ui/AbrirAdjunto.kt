package com.quadarix.atiende.ui

import android.content.Context
import com.quadarix.atiende.AtiendeVM
import com.quadarix.atiende.net.Archivo

/** Descarga un adjunto y lo abre; si no se pudo descargar, muestra un aviso. */
suspend fun abrirAdjunto(vm: AtiendeVM, a: Archivo, c: Context) {
    val bytes = vm.archivo(a.id)
    // A null result from vm.archivo counts as a failed download; nothing is opened.
    if (bytes != null) abrirArchivo(c, a.nombre, bytes)
    else vm.aviso = "No se pudo descargar «${a.nombre}»"
}
