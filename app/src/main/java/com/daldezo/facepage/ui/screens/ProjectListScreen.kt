/*
 * Lists all projects and creates new ones. The list comes from the view model's projects flow. A
 * floating button opens a dialog whose name field is local state, and confirming hands the trimmed
 * name to createProject, whose callback passes the new id to onNewProject. Tapping a row opens
 * that project by id, and the trash icon deletes it.
 */
package com.daldezo.facepage.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.daldezo.facepage.ui.viewmodel.ProjectListViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectListScreen(
    viewModel: ProjectListViewModel,
    onProjectClick: (Long) -> Unit,
    onNewProject: (Long) -> Unit
) {
    // Recomposes on each emission of the view model's projects flow.
    val projects by viewModel.projects.collectAsState()
    // The dialog's visibility and text live here rather than in the view model, so they reset when
    // this screen leaves composition.
    var showDialog by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }

    // The floating button clears the previous entry before it opens the dialog.
    Scaffold(
        topBar = { TopAppBar(title = { Text("FacePage") }) },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { name = ""; showDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text("Neues Projekt")
            }
        }
    ) { padding ->
        if (projects.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Noch keine Projekte vorhanden.")
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Project ids are primary keys, so they serve as unique item keys.
                items(projects, key = { it.id }) { project ->
                    ListItem(
                        headlineContent = { Text(project.name) },
                        trailingContent = {
                            IconButton(onClick = { viewModel.deleteProject(project) }) {
                                // Deletes immediately, and the foreign-key cascade also removes
                                // the project's contacts.
                                Icon(Icons.Default.Delete, contentDescription = "Löschen ${project.name}")
                            }
                        },
                        modifier = Modifier.fillMaxWidth().clickable { onProjectClick(project.id) }
                    )
                }
            }
        }
    }

    // Dismissing, cancelling and confirming all close the dialog.
    if (showDialog) {
        // Confirm closes the dialog first, then passes the id of the created project to
        // onNewProject. Blank or whitespace-only names keep the button disabled, so this screen
        // never hands createProject an empty string.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Neues Projekt") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Projektname") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        viewModel.createProject(name.trim()) { id -> onNewProject(id) }
                    },
                    enabled = name.isNotBlank()
                ) { Text("Erstellen") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Abbrechen") } }
        )
    }
}
