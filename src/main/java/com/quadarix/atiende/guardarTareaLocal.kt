/*
 * PUTs the task, then swaps the local copy with that id for one parsed from the same JSON, now
 * placed last.
 */
package com.quadarix.atiende

import com.quadarix.atiende.net.tarea

import org.json.JSONObject

suspend fun AtiendeVM.guardarTareaLocal(j: JSONObject) {
    api.put(t("/docs/tasks/" + j.optLong("id")), j)
    tareas = tareas.filter { it.id != j.optLong("id") } + tarea(j)
}
