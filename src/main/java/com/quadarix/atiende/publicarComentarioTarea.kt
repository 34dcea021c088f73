/*
 * Posts an entry with author yo, an ISO-8601 timestamp and the text into the task's upd field,
 * then sets a notice.
 */
package com.quadarix.atiende

import com.quadarix.atiende.net.Tarea
import com.quadarix.atiende.net.tarea

import java.time.OffsetDateTime

import org.json.JSONObject

/** Comentario/actualización sobre la tarea; la tarea devuelta sustituye a la local. */
suspend fun AtiendeVM.publicarComentarioTarea(texto: String, tareaActual: Tarea) {
    val item = JSONObject().put("a", yo).put("ts", OffsetDateTime.now().toString()).put("x", texto)
    val o = api.post(t("/docs/tasks/${tareaActual.id}/agregar"),
        JSONObject().put("campo", "upd").put("item", item))
    // The returned task is appended, so it ends up last in tareas.
    tareas = tareas.filter { it.id != tareaActual.id } + tarea(o)
    aviso = "Actualización publicada"
}
