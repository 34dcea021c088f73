package com.quadarix.atiende

import org.json.JSONObject

/** Aplica los cambios al ticket vía PATCH y reemplaza el ticket local con la respuesta. */
suspend fun AtiendeVM.cambiarTicket(num: Int, cambios: JSONObject) {
    // The cast throws ClassCastException if the response is not a JSON object, and the local
    // ticket is then not replaced.
    val o = api.patch(t("/tickets/$num"), cambios) as JSONObject
    reemplazar(o)
}
