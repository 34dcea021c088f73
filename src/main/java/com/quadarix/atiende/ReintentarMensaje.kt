package com.quadarix.atiende

// Reintenta el envío de un mensaje vía el servidor y reemplaza el ticket con la respuesta.
suspend fun reintentarMensaje(vm: AtiendeVM, num: Int, msg: Int) {
    // The server's reply replaces the ticket instead of a local edit.
    val json = vm.api.post(vm.t("/tickets/$num/mensajes/$msg/reintentar"))
    vm.reemplazar(json)
}
