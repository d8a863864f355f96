/*
 * Holds one project and its contacts for a detail screen, using the project id from saved state
 * and the app database's project DAO. The project is read once at creation into a mutable flow,
 * while contacts stream from the database as a shared state flow. Each edit runs in the view-model
 * scope, and project edits replace the in-memory copy before writing it back.
 */
package com.daldezo.facepage.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.daldezo.facepage.FacePageApp
import com.daldezo.facepage.data.Project
import com.daldezo.facepage.data.ProjectContact
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProjectDetailViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val dao = (application as FacePageApp).database.projectDao()

    /**
     * A missing "projectId" key falls back to 0, and that id is then used for both queries.
     */
    val projectId: Long = savedStateHandle.get<Long>("projectId") ?: 0L

    private val _project = MutableStateFlow<Project?>(null)
    val project: StateFlow<Project?> = _project

    /**
     * Starts as an empty list and stops the upstream query five seconds after the last collector
     * leaves.
     */
    val contacts: StateFlow<List<ProjectContact>> = dao.getContactsForProject(projectId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        viewModelScope.launch {
            // Until this read completes, project stays null and the update methods below change
            // nothing.
            _project.value = dao.getProjectById(projectId)
        }
    }

    fun deleteContact(contact: ProjectContact) {
        viewModelScope.launch {
            dao.deleteContact(contact)
        }
    }

    fun toggleTeamLeader(contact: ProjectContact) {
        viewModelScope.launch {
            // Writes the negation of the flag held by the passed-in contact, not a freshly read
            // value.
            dao.updateTeamLeaderStatus(contact.id, !contact.isTeamLeader)
        }
    }

    fun updateSortOrders(reorderedContacts: List<ProjectContact>) {
        viewModelScope.launch {
            // List position becomes the stored sort order, so the third contact gets 2; one DAO
            // call per contact.
            reorderedContacts.forEachIndexed { index, contact ->
                dao.updateSortOrder(contact.id, index)
            }
        }
    }

    fun updateProjectName(name: String) {
        viewModelScope.launch {
            // Skipped entirely when the project has not loaded yet.
            _project.value?.let {
                val updated = it.copy(name = name)
                _project.value = updated
                dao.updateProject(updated)
            }
        }
    }

    fun updateBackgroundColor(color: String) {
        viewModelScope.launch {
            _project.value?.let {
                val updated = it.copy(backgroundColor = color)
                _project.value = updated
                dao.updateProject(updated)
            }
        }
    }

    fun updateBackgroundImage(uri: String?) {
        viewModelScope.launch {
            _project.value?.let {
                val updated = it.copy(backgroundImageUri = uri)
                _project.value = updated
                dao.updateProject(updated)
            }
        }
    }

    fun updatePhotoShape(shape: String) {
        viewModelScope.launch {
            _project.value?.let {
                val updated = it.copy(photoShape = shape)
                _project.value = updated
                dao.updateProject(updated)
            }
        }
    }
}
