/*
 * Edits one project: its contact list with team-leader, move and delete actions, and its name,
 * background colour or image and photo shape. Project and contacts arrive as state flows from the
 * view model, and every change goes back through a view model call, except the name while it is
 * being typed. The top bar leads to the contact picker and to the collage, both by the view
 * model's project id. Moving a contact builds a swapped copy of the list and passes the whole list
 * to updateSortOrders.
 */
package com.daldezo.facepage.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.daldezo.facepage.data.PhotoShape
import com.daldezo.facepage.ui.viewmodel.ProjectDetailViewModel

/**
 * Stored as these exact strings, and the selected swatch is found by string equality with
 * backgroundColor, so a new project's default "#FFFFFF" marks the first swatch.
 */
private val backgroundColors = listOf("#FFFFFF", "#FFF3E0", "#E8F5E9", "#E3F2FD", "#1565C0", "#263238")

/**
 * getValue throws for a shape without a label, so each PhotoShape entry needs one here.
 */
private val shapeLabels = mapOf(PhotoShape.CIRCLE to "Kreis", PhotoShape.ROUNDED_RECT to "Abgerundetes Quadrat")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectDetailScreen(
    viewModel: ProjectDetailViewModel,
    onAddContacts: (Long) -> Unit,
    onTryCollage: (Long) -> Unit,
    onBack: () -> Unit
) {
    val project by viewModel.project.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    // A cancelled pick yields null and changes nothing, while a chosen image is stored as its URI
    // string.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.updateBackgroundImage(it.toString()) }
    }

    // The title stays empty until the project has loaded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(project?.name.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = { onAddContacts(viewModel.projectId) }) {
                        Icon(Icons.Default.PersonAdd, contentDescription = "Kontakte hinzufügen")
                    }
                    IconButton(onClick = { onTryCollage(viewModel.projectId) }) {
                        Icon(Icons.Default.PhotoLibrary, contentDescription = "Sammelbild")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The count follows the current value of the contacts flow.
            Text("Kontakte (${contacts.size})", style = MaterialTheme.typography.titleMedium)
            if (contacts.isEmpty()) Text("Noch keine Kontakte ausgewählt.")
            // Drawn with forEachIndexed inside the scrolling column, so index is the list position
            // that the move buttons use.
            contacts.forEachIndexed { index, contact ->
                val name = "${contact.firstName} ${contact.lastName}".trim()
                // trim drops the space when one part is empty, so "Anna" and "" give "Anna". Only
                // team leaders get a second line.
                ListItem(
                    headlineContent = { Text(name) },
                    supportingContent = if (contact.isTeamLeader) ({ Text("Teamleiter") }) else null,
                    trailingContent = {
                        Row {
                            // The view model receives the whole contact, current flag included.
                            IconButton(onClick = { viewModel.toggleTeamLeader(contact) }) {
                                Icon(
                                    if (contact.isTeamLeader) Icons.Default.Star else Icons.Default.StarBorder,
                                    contentDescription = "Teamleiter $name"
                                )
                            }
                            // Swaps with the previous item, so up on index 2 of [A, B, C] sends
                            // [A, C, B]. The button is disabled on the first item, so index - 1 is
                            // never -1.
                            IconButton(
                                onClick = { viewModel.updateSortOrders(contacts.swap(index, index - 1)) },
                                enabled = index > 0
                            ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Nach oben $name") }
                            // Mirrors the up button and is disabled on the last item, so index + 1
                            // stays in range.
                            IconButton(
                                onClick = { viewModel.updateSortOrders(contacts.swap(index, index + 1)) },
                                enabled = index < contacts.lastIndex
                            ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Nach unten $name") }
                            // Removes the contact at once, with no confirmation step.
                            IconButton(onClick = { viewModel.deleteContact(contact) }) {
                                Icon(Icons.Default.Delete, contentDescription = "Entfernen $name")
                            }
                        }
                    }
                )
            }

            Text("Einstellungen", style = MaterialTheme.typography.titleMedium)
            // Keyed on the stored name: the field starts empty while the project is null, fills
            // when it loads and resets whenever the saved name changes, which discards unsaved
            // typing.
            var name by remember(project?.name) { mutableStateOf(project?.name.orEmpty()) }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Projektname") },
                singleLine = true
            )
            // Saves the trimmed text, and blank or all-space input keeps the button disabled.
            Button(onClick = { viewModel.updateProjectName(name.trim()) }, enabled = name.isNotBlank()) {
                Text("Namen speichern")
            }

            Text("Hintergrundfarbe")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                backgroundColors.forEach { hex ->
                    val chosen = project?.backgroundColor == hex
                    // The chosen swatch gets a 3 dp primary border and the others a 1 dp gray one,
                    // and a tap stores the hex string. parseColor throws on malformed input, so
                    // every entry in backgroundColors must be a valid colour string.
                    Box(
                        Modifier.size(40.dp)
                            .background(Color(android.graphics.Color.parseColor(hex)), CircleShape)
                            .border(
                                if (chosen) 3.dp else 1.dp,
                                if (chosen) MaterialTheme.colorScheme.primary else Color.Gray,
                                CircleShape
                            )
                            .clickable { viewModel.updateBackgroundColor(hex) }
                            .semantics { contentDescription = "Farbe $hex" }
                    )
                }
            }

            Text("Hintergrundbild")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the system content picker limited to images.
                OutlinedButton(onClick = { imagePicker.launch("image/*") }) { Text("Bild wählen") }
                // The remove button appears only when an image is set, and it stores null.
                if (project?.backgroundImageUri != null) {
                    OutlinedButton(onClick = { viewModel.updateBackgroundImage(null) }) { Text("Bild entfernen") }
                }
            }

            Text("Fotoform")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection compares the stored string with each enum name, and a tap stores
                // shape.name.
                PhotoShape.entries.forEach { shape ->
                    FilterChip(
                        selected = project?.photoShape == shape.name,
                        onClick = { viewModel.updatePhotoShape(shape.name) },
                        label = { Text(shapeLabels.getValue(shape)) }
                    )
                }
            }
        }
    }
}

/**
 * Returns a swapped copy and leaves the receiver unchanged, so [A, B, C].swap(0, 1) gives [B, A,
 * C]. Indices out of range throw, which the enabled checks above prevent.
 */
private fun <T> List<T>.swap(i: Int, j: Int): List<T> =
    toMutableList().also { it[i] = this[j]; it[j] = this[i] }
