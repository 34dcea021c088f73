package com.quadarix.atiende

import com.quadarix.atiende.net.coberturas
import com.quadarix.atiende.net.sesiones
import org.json.JSONObject

// Acción de soporte (iniciar / terminar / cancelar) vía el servidor.
suspend fun soporteTicket(vm: AtiendeVM, num: Int, accion: String, nota: String) {
    val json = vm.api.post(vm.t("/tickets/$num/soporte"),
        JSONObject().put("accion", accion).put("nota", nota))
    // Refrescamos sesiones y coberturas con la respuesta del servidor.
    vm.sesiones = sesiones(json.optJSONArray("sesiones"))
    vm.coberturas = coberturas(json.optJSONObject("coberturas"))
    // Any accion other than iniciar, terminar or cancelar finds no entry, so aviso becomes null.
    vm.aviso = mapOf(
        "iniciar" to "Soporte iniciado: el cronómetro ya corre",
        "terminar" to "Soporte terminado y registrado",
        "cancelar" to "Soporte cancelado",
    )[accion]
}
