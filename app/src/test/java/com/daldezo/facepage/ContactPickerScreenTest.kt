/*
 * Drives the contact picker end to end through the Compose test rule and the shared test helpers,
 * with three contacts seeded into the contacts provider stub before each test. The first test
 * creates a project, which leads straight into the picker. It then filters and clears the search,
 * picks two contacts and checks the order, positions and phone numbers the database stores. The
 * second test adds a contact to an existing project from its detail screen and checks where the
 * back button then leads.
 */
package com.daldezo.facepage

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.daldezo.facepage.stubs.ContactsProviderStub
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class ContactPickerScreenTest : AppTestBase() {

    @Before
    fun contacts() {
        // Clara is seeded first and without a phone number, so her saved row could not supply the
        // number checked at the end.
        ContactsProviderStub.addContact(app.contentResolver, "Clara", "Schmidt", null, null)
        ContactsProviderStub.addContact(app.contentResolver, "Ben", "Albrecht", "+49 40 7654321", null)
        ContactsProviderStub.addContact(app.contentResolver, "Anna", "Becker", "+49 30 1234567", null)
    }

    @Test
    fun searchesPicksTwoAndOpensTheNewProject() {
        click("Neues Projekt")
        rule.onNodeWithText("Projektname").performTextInput("Team")
        click("Erstellen")
        waitForText("Clara Schmidt")
        rule.onNodeWithText("Suchen").performTextInput("schm")
        // Lowercase "schm" must still match "Schmidt", so the filter ignores case. Waiting until
        // Anna's node is gone lets the filter take effect before Clara's presence is checked.
        waitFor { rule.onAllNodesWithText("Anna Becker").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Clara Schmidt").assertExists()
        rule.onNodeWithText("Suchen").performTextReplacement("")
        waitForText("Anna Becker")
        click("Anna Becker")
        click("Ben Albrecht")
        // The label carries the number of selected contacts, so "(2)" only exists once both clicks
        // have registered.
        click("Übernehmen (2)")
        waitForText("Einstellungen")
        val id = db { getAllProjects().first() }.single().id
        val saved = contactsOf(id)
        // Anna was tapped before Ben, yet Albrecht is expected at position 0, so the stored order
        // is not the tap order.
        assertEquals(listOf("Albrecht", "Becker"), saved.map { it.lastName })
        assertEquals(listOf(0, 1), saved.map { it.position })
        assertEquals("+49 40 7654321", saved[0].phoneNumber)
    }

    @Test
    fun addingFromTheDetailReturnsToIt() {
        val id = project("Team", "Dora Wagner")
        openProject("Team")
        rule.onNodeWithContentDescription("Kontakte hinzufügen").performClick()
        waitForText("Anna Becker")
        click("Anna Becker")
        click("Übernehmen (1)")
        // The count includes the existing Dora, and the new contact is appended after her at
        // position 1.
        waitForText("Kontakte (2)")
        assertEquals(listOf("Wagner" to 0, "Becker" to 1), contactsOf(id).map { it.lastName to it.position })
        // One detail entry on the back stack: back leads to the project list
        rule.onNodeWithContentDescription("Zurück").performClick()
        waitForText("Neues Projekt")
    }
}
