/*
 * Room database holding projects and their contacts, reached through a single DAO.
 */
package com.daldezo.facepage.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Project::class, ProjectContact::class], version = 1, exportSchema = false)
abstract class FacePageDatabase : RoomDatabase() {
    abstract fun projectDao(): ProjectDao
}
