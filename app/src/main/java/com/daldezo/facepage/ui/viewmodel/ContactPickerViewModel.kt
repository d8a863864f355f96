/*
 * Holds the state of a screen that picks device contacts to add to a project. loadContacts fills
 * the full contact list, filteredContacts narrows it by the search query, and toggleContact tracks
 * chosen contacts by lookup key. saveSelectedContacts turns the chosen contacts into
 * ProjectContact rows. Contacts must be loaded before saving, because saving only takes selected
 * keys that match the loaded list.
 */
package com.daldezo.facepage.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daldezo.facepage.FacePageApp
import com.daldezo.facepage.contacts.ContactsHelper
import com.daldezo.facepage.contacts.DeviceContact
import com.daldezo.facepage.data.ProjectContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactPickerViewModel(application: Application) : AndroidViewModel(application) {

    private val dao = (application as FacePageApp).database.projectDao()
    private val _allContacts = MutableStateFlow<List<DeviceContact>>(emptyList())
    private val _selectedKeys = MutableStateFlow<Set<String>>(emptySet())
    private val _searchQuery = MutableStateFlow("")
    /**
     * Starts true, so the screen reports loading before loadContacts has run.
     */
    private val _isLoading = MutableStateFlow(true)

    val isLoading: StateFlow<Boolean> = _isLoading
    val searchQuery: StateFlow<String> = _searchQuery
    val selectedKeys: StateFlow<Set<String>> = _selectedKeys

    /**
     * Matches the query anywhere in displayName, ignoring case, and a query of only spaces shows
     * every contact. Collection upstream stops five seconds after the last subscriber leaves.
     */
    val filteredContacts: StateFlow<List<DeviceContact>> = combine(
        _allContacts, _searchQuery
    ) { contacts, query ->
        if (query.isBlank()) contacts
        else contacts.filter { it.displayName.contains(query, ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun loadContacts() {
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            _allContacts.value = ContactsHelper.loadContacts(
                getApplication<FacePageApp>().contentResolver
            )
            _isLoading.value = false
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun toggleContact(lookupKey: String) {
        // A new set is assigned rather than mutated so the StateFlow emits. Toggling the same key
        // twice restores the earlier selection.
        _selectedKeys.value = if (lookupKey in _selectedKeys.value) {
            _selectedKeys.value - lookupKey
        } else {
            _selectedKeys.value + lookupKey
        }
    }

    fun saveSelectedContacts(projectId: Long, onDone: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // New contacts are appended after the ones already in the project
                val startPosition = dao.getContactCount(projectId)
                // Sorts by last name, then first name, both ignoring case. For example, "smith,
                // Ann" comes before "Smith, Bob".
                val selected = _allContacts.value
                    .filter { it.lookupKey in _selectedKeys.value }
                    .sortedWith(
                        compareBy<DeviceContact, String>(String.CASE_INSENSITIVE_ORDER) { it.lastName }
                            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.firstName }
                    )
                // With 3 contacts already in the project and 2 selected, the new positions are 3
                // and 4.
                val contacts = selected.mapIndexed { index, dc ->
                    ProjectContact(
                        projectId = projectId,
                        deviceContactId = dc.lookupKey,
                        firstName = dc.firstName,
                        lastName = dc.lastName,
                        photoUri = dc.photoUri,
                        phoneNumber = dc.phoneNumber,
                        position = startPosition + index
                    )
                }
                dao.insertContacts(contacts)
            }
            // Runs back on the viewModelScope dispatcher, only after the insert finishes.
            onDone()
        }
    }
}
