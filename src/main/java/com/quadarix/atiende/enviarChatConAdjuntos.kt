/*
 * Uploads each attachment in turn, then posts one chat message with the text and the collected
 * upload metadata, and swaps the returned chat into chats.
 */
package com.quadarix.atiende

import com.quadarix.atiende.net.Adjunto
import com.quadarix.atiende.net.Chat
import com.quadarix.atiende.net.chat

import java.time.OffsetDateTime

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * If any call throws, ok.element is never set, so true means every upload and the post finished.
 */
suspend fun AtiendeVM.enviarChatConAdjuntos(archivos: List<Adjunto>, texto: String, chatSel: Chat, ok: Ref.BooleanRef) {
    val subidos = JSONArray()
    for (a in archivos) {
        val meta = api.multipart(t("/archivos"), mapOf(), listOf(a), "archivo")
        subidos.put(meta)
    }
    val item = JSONObject().put("a", yo).put("ts", OffsetDateTime.now().toString()).put("x", texto)
    if (subidos.length() > 0) item.put("f", subidos)  // adjuntos subidos van en el mismo mensaje
    val o = api.post(t("/docs/chats/${chatSel.id}/agregar"),
        JSONObject().put("campo", "msgs").put("item", item))
    // Only the chat with the matching id is replaced, and list order is kept.
    chats = chats.map { if (it.id == chatSel.id) chat(o) else it }
    ok.element = true
}
