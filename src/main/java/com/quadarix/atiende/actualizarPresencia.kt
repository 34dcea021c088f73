/*
 * Saves the presence state under prefs.pres on the server, then takes the user from the reply and
 * sets a notice.
 */
package com.quadarix.atiende

import com.quadarix.atiende.net.usuario as usuarioModelo

import org.json.JSONObject

suspend fun AtiendeVM.actualizarPresencia(estado: String) {
    val o = api.patch("/api/me", JSONObject().put("prefs", JSONObject().put("pres", estado)))
    usuario = usuarioModelo(o.getJSONObject("user"))
    aviso = "Tu estado: " + mapOf("on" to "En línea", "away" to "Ausente", "dnd" to "No molestar")[estado]
}
