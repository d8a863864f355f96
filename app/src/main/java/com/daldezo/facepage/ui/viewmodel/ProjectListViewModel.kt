/*
 * Exposes the saved projects as a state flow for the UI and runs project inserts and deletes on
 * the view model's coroutine scope.
 */
package com.daldezo.facepage.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daldezo.facepage.FacePageApp
import com.daldezo.facepage.data.Project
import com.daldezo.facepage.data.ProjectDao
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProjectListViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: ProjectDao = (application as FacePageApp).database.projectDao()

    /**
     * Starts as an empty list and keeps collecting for five seconds after the last subscriber
     * leaves, so a quick screen rotation does not restart the query.
     */
    val projects: StateFlow<List<Project>> = dao.getAllProjects()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun deleteProject(project: Project) {
        viewModelScope.launch { dao.deleteProject(project) }
    }

    fun createProject(name: String, onCreated: (Long) -> Unit) {
        viewModelScope.launch {
            val id = dao.insertProject(Project(name = name))
            // Runs on viewModelScope's main dispatcher once the insert has returned the new row
            // id.
            onCreated(id)
        }
    }
}
