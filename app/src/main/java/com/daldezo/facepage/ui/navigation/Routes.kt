/*
 * Builds navigation route strings, each carrying a project id.
 */
package com.daldezo.facepage.ui.navigation

object Routes {
    fun projectDetail(id: Long) = "project/$id"
    fun contactPicker(id: Long) = "picker/$id"
    fun collage(id: Long) = "collage/$id"
}
