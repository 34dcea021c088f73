package com.quadarix.atiende

import com.quadarix.atiende.net.Chat
import com.quadarix.atiende.net.chat

import org.json.JSONObject

/**
 * Delegates straight to chat with the given JSON; nothing else happens.
 */
fun mezclarChat(json: JSONObject): Chat = chat(json)
