/*
 * Covers the project list. Creating a project stays disabled until the name has non-blank text and
 * then opens the contact picker. The second test opens one project, goes back and deletes the
 * other, checking that its contacts go too.
 */
package com.daldezo.facepage

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectListScreenTest : AppTestBase() {

    @Test
    fun startsOnListAndNewProjectOpensItsPicker() {
        rule.onNodeWithText("Noch keine Projekte vorhanden.").assertExists()
        click("Neues Projekt")
        rule.onNodeWithText("Erstellen").assertIsNotEnabled()
        rule.onNodeWithText("Projektname").performTextInput("   ")
        rule.onNodeWithText("Erstellen").assertIsNotEnabled()
        // performTextInput appends, so the field holds "   Sommerfest", yet the stored name must
        // be "Sommerfest"; the name is trimmed before it is saved.
        rule.onNodeWithText("Projektname").performTextInput("Sommerfest")
        rule.onNodeWithText("Erstellen").assertIsEnabled().performClick()
        waitForText("Kontakte auswählen")
        assertEquals(listOf("Sommerfest"), db { getAllProjects().first() }.map { it.name })
    }

    @Test
    fun opensOneProjectAndDeletesAnotherWithItsContacts() {
        project("Alpha")
        val beta = project("Beta", "Anna Becker")
        openProject("Alpha")
        rule.onNodeWithText("Kontakte (0)").assertExists()
        rule.onNodeWithContentDescription("Zurück").performClick()
        waitForText("Beta")
        rule.onNodeWithContentDescription("Löschen Beta").performClick()
        waitFor { db { getAllProjects().first() }.size == 1 }
        assertEquals("Alpha", db { getAllProjects().first() }.single().name)
        // No contacts remain for the deleted project, so deletion also removes its contact rows.
        assertEquals(0, db { getContactCount(beta) })
    }
}
