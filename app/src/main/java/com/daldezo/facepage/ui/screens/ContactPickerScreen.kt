/*
 * Lets the user pick device contacts for a project. READ_CONTACTS drives the flow: a granted flag
 * is read when the screen is first composed, updated by the request result, and it triggers either
 * a load or a request. The body shows a permission notice, a spinner or a searchable list, all
 * from the view model's state flows. The bottom button hands the selection to the view model
 * together with onStartProject as its callback.
 */
package com.daldezo.facepage.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.daldezo.facepage.ui.viewmodel.ContactPickerViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactPickerScreen(
    viewModel: ContactPickerViewModel,
    projectId: Long,
    onStartProject: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps this first reading across recompositions, so later changes come only from the
    // launcher result.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The result writes granted, which restarts the effect below.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on granted, so it runs on first composition and again on each change: a denied start
    // asks once, and a later grant loads the contacts.
    LaunchedEffect(granted) {
        if (granted) viewModel.loadContacts() else permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
    // Each of these state flows recomposes the screen when it changes.
    val isLoading by viewModel.isLoading.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val selectedKeys by viewModel.selectedKeys.collectAsState()
    // The list shows filteredContacts, whose query comes from the search field below.
    val contacts by viewModel.filteredContacts.collectAsState()

    // The bottom button is disabled while nothing is selected and shows the count, so three ticks
    // give "Übernehmen (3)".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kontakte auswählen") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        },
        bottomBar = {
            Button(
                onClick = { viewModel.saveSelectedContacts(projectId, onStartProject) },
                enabled = selectedKeys.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) { Text("Übernehmen (${selectedKeys.size})") }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Order matters: without permission neither the spinner nor the list shows, even if
            // loading is set.
            when {
                !granted -> Column(
                    Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Ohne Zugriff auf die Kontakte können keine Kontakte ausgewählt werden.")
                    // Asks again, and the result sets granted as above.
                    Button(onClick = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) }) {
                        Text("Zugriff erlauben")
                    }
                }
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> {
                    // Each keystroke goes straight to setSearchQuery.
                    OutlinedTextField(
                        value = query,
                        onValueChange = viewModel::setSearchQuery,
                        label = { Text("Suchen") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(8.dp)
                    )
                    LazyColumn {
                        // Lookup keys serve as item keys, which LazyColumn requires to be unique,
                        // and ContactsHelper yields one entry per key. An item without a number
                        // gets no second line, and both the checkbox and the whole row toggle the
                        // same key.
                        items(contacts, key = { it.lookupKey }) { contact ->
                            ListItem(
                                headlineContent = { Text(contact.displayName) },
                                supportingContent = contact.phoneNumber?.let { { Text(it) } },
                                leadingContent = {
                                    Checkbox(
                                        checked = contact.lookupKey in selectedKeys,
                                        onCheckedChange = { viewModel.toggleContact(contact.lookupKey) }
                                    )
                                },
                                modifier = Modifier.clickable { viewModel.toggleContact(contact.lookupKey) }
                            )
                        }
                    }
                }
            }
        }
    }
}
