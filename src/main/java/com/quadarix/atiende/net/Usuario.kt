/*
 * Plain data class holding one record of string fields, a flag and a JSON preferences object.
 */
package com.quadarix.atiende.net

import org.json.JSONObject

/**
 * copy() is shallow, so copies share the same mutable prefs JSONObject.
 */
data class Usuario(val id:String, val nombre:String, val correo:String, val avatar:String?,
                   val esSuper:Boolean, val prefs:JSONObject)
