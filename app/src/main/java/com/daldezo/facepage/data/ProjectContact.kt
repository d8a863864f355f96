/*
 * A contact placed in a project, with its name, photo and phone kept on the row itself, a position
 * for ordering and a team-leader flag.
 */
package com.daldezo.facepage.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

// A project's contacts go with it when the project is deleted.
@Entity(
    tableName = "project_contacts",
    foreignKeys = [ForeignKey(
        entity = Project::class,
        parentColumns = ["id"],
        childColumns = ["projectId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("projectId")]
)
/**
 * position sets the order in which ProjectDao returns a project's contacts.
 */
data class ProjectContact(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val projectId: Long,
    val deviceContactId: String,
    val firstName: String,
    val lastName: String,
    val photoUri: String?,
    val phoneNumber: String?,
    val position: Int,
    val isTeamLeader: Boolean = false
)
