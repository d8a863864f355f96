/*
 * Holds one Room database for the app process, built on first access of database and reused
 * afterwards.
 */
package com.daldezo.facepage

import android.app.Application
import androidx.room.Room
import com.daldezo.facepage.data.FacePageDatabase

class FacePageApp : Application() {
    val database: FacePageDatabase by lazy {
        Room.databaseBuilder(this, FacePageDatabase::class.java, "facepage.db").build()
    }
}
