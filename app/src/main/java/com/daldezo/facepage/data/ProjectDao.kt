/*
 * Room access for projects and their contacts, where the two list queries return flows that emit
 * again when their table changes, so screens collecting them follow each write.
 */
package com.daldezo.facepage.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectDao {
    @Query("SELECT * FROM projects ORDER BY id")
    fun getAllProjects(): Flow<List<Project>>

    /**
     * Returns the generated id of the new row.
     */
    @Insert
    suspend fun insertProject(project: Project): Long

    @Delete
    suspend fun deleteProject(project: Project)

    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun getProjectById(id: Long): Project?

    @Update
    suspend fun updateProject(project: Project)

    /**
     * Sorted by position, so reordering means rewriting positions through updateSortOrder.
     */
    @Query("SELECT * FROM project_contacts WHERE projectId = :projectId ORDER BY position")
    fun getContactsForProject(projectId: Long): Flow<List<ProjectContact>>

    @Query("SELECT COUNT(*) FROM project_contacts WHERE projectId = :projectId")
    suspend fun getContactCount(projectId: Long): Int

    @Insert
    suspend fun insertContacts(contacts: List<ProjectContact>)

    @Delete
    suspend fun deleteContact(contact: ProjectContact)

    @Query("UPDATE project_contacts SET isTeamLeader = :isTeamLeader WHERE id = :id")
    suspend fun updateTeamLeaderStatus(id: Long, isTeamLeader: Boolean)

    /**
     * Changes a single row, so swapping two contacts takes two calls.
     */
    @Query("UPDATE project_contacts SET position = :position WHERE id = :id")
    suspend fun updateSortOrder(id: Long, position: Int)
}
