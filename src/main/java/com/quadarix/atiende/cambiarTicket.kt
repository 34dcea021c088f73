package com.quadarix.atiende

import org.json.JSONObject

/** Aplica los cambios al ticket vía PATCH y reemplaza el ticket local con la respuesta. */
suspend fun AtiendeVM.cambiarTicket(num: Int, cambios: JSONObject) {
    val o = api.patch(t("/tickets/$num"), cambios)
    reemplazar(o)
}
