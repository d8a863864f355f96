/*
 * A stored project with its appearance settings: a hex background colour, an optional image URI
 * and a photo shape name.
 */
package com.daldezo.facepage.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "projects")
data class Project(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val backgroundColor: String = "#FFFFFF",
    val backgroundImageUri: String? = null,
    val photoShape: String = PhotoShape.CIRCLE.name
)
