/*
 * Runs the project detail screen against the database. One test toggles the team leader flag,
 * moves a contact up and removes one, waiting after each tap until the stored list matches. The
 * other edits the name, colour, photo shape and background image, and waits for each change to be
 * persisted. tap finds a control by its content description and scrolls it into view before
 * clicking.
 */
package com.daldezo.facepage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProjectDetailScreenTest : AppTestBase() {

    private fun tap(description: String) =
        rule.onNodeWithContentDescription(description).performScrollTo().performClick()

    @Test
    fun contactsAreReorderedMarkedAndRemoved() {
        val id = project("Team", "Anna Becker", "Ben Albrecht", "Clara Schmidt")
        openProject("Team")
        waitForText("Clara Schmidt")
        tap("Teamleiter Ben Albrecht")
        // The list still has the creation order Anna, Ben, Clara here, so index 1 is Ben.
        waitFor { contactsOf(id)[1].isTeamLeader }
        tap("Nach oben Clara Schmidt")
        // Moving Clara up swaps her with Ben, who moves to index 2. That is why the later leader
        // check reads index 2.
        waitFor { contactsOf(id).map { it.firstName } == listOf("Anna", "Clara", "Ben") }
        assertEquals(listOf(0, 1, 2), contactsOf(id).map { it.position })
        tap("Teamleiter Ben Albrecht")
        waitFor { !contactsOf(id)[2].isTeamLeader }
        tap("Entfernen Anna Becker")
        waitFor { contactsOf(id).map { it.firstName } == listOf("Clara", "Ben") }
    }

    @Test
    fun settingsAreSaved() {
        val id = project("Team", "Anna Becker")
        openProject("Team")
        fun stored() = db { getProjectById(id)!! }
        rule.onNodeWithText("Projektname").performTextReplacement(" ")
        // A name of only a space counts as empty, so saving stays disabled.
        rule.onNodeWithText("Namen speichern").assertIsNotEnabled()
        rule.onNodeWithText("Projektname").performTextReplacement("Sommerteam")
        click("Namen speichern")
        waitFor { stored().name == "Sommerteam" }
        tap("Farbe #263238")
        waitFor { stored().backgroundColor == "#263238" }
        rule.onNodeWithText("Abgerundetes Quadrat").performScrollTo().performClick()
        waitFor { stored().photoShape == "ROUNDED_RECT" }

        rule.onNodeWithText("Bild wählen").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The image chooser is answered through Robolectric: the started intent is replayed with
        // RESULT_OK and the picked URI as data, and that URI's string must be stored.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor { stored().backgroundImageUri == picked.toString() }
        rule.onNodeWithText("Bild entfernen").performScrollTo().performClick()
        waitFor { stored().backgroundImageUri == null }
    }
}
