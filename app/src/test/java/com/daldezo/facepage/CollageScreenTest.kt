/*
 * Tests the collage reached from the project detail screen. It saves a PNG under the media
 * directory and checks its size and sample pixels. It also checks that sharing goes through a
 * chooser whose stream is read back, that the photo shape setting is followed, that a background
 * image is drawn and that an empty project is reported.
 */
package com.daldezo.facepage

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daldezo.facepage.contacts.ContactsHelper
import com.daldezo.facepage.stubs.ContactsProviderStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CollageScreenTest : AppTestBase() {
    /**
     * Where saved collages land in this test setup, cleared before each save.
     */
    private val saved = File("target/media/Pictures/FacePage")

    /** Opens the collage from the detail screen and saves it; returns the saved PNG. */
    private fun openAndSave(): Bitmap {
        rule.onNodeWithContentDescription("Sammelbild").performClick()
        // Saving is tried only once the button is enabled.
        waitFor { rule.onAllNodes(hasContentDescription("Speichern") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Old files and toasts are cleared so that the single file and the toast belong to this
        // save, and single() fails on zero or several files.
        saved.deleteRecursively()
        ShadowToast.reset()
        rule.onNodeWithContentDescription("Speichern").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Sammelbild gespeichert" }
        return BitmapFactory.decodeFile(saved.listFiles()!!.single().path)
    }

    @Test
    fun drawsSavesAndSharesTheCollage() {
        ContactsProviderStub.addContact(app.contentResolver, "Anna", "Becker", null, pngOf(Color.GREEN))
        // The contacts provider gives the photo this URI, which the project row then carries.
        val photo = ContactsHelper.loadContacts(app.contentResolver).single().photoUri
        project("Team", "Anna Becker", "Ben Albrecht", "Clara Schmidt") {
            when (it.firstName) {
                "Anna" -> it.copy(photoUri = photo)
                "Clara" -> it.copy(isTeamLeader = true)
                else -> it
            }
        }
        openProject("Team")
        val circle = openAndSave()
        // Two participants in one row of two, then the "Team" section with the team leader
        assertEquals(420 to 520, circle.width to circle.height)
        assertEquals(Color.parseColor("#FF7043"), circle.getPixel(15, 290))
        assertEquals(Color.parseColor("#FF7043"), circle.getPixel(160, 385))
        assertEquals(Color.parseColor("#90CAF9"), circle.getPixel(260, 145))
        // Anna's green photo shows at this point.
        assertEquals(Color.GREEN, circle.getPixel(110, 145))
        // Near the photo square's corner: outside the circle, inside the rounded square
        assertEquals(Color.WHITE, circle.getPixel(55, 90))

        rule.onNodeWithContentDescription("Teilen").performClick()
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // The chooser wraps the actual share intent, whose EXTRA_STREAM URI is read back to check
        // the shared image's size.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val shared = app.contentResolver.openInputStream(stream)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(420 to 520, shared.width to shared.height)

        // Back on the detail screen, switching to the rounded square makes the earlier corner
        // pixel part of the photo.
        rule.onNodeWithContentDescription("Zurück").performClick()
        waitForText("Abgerundetes Quadrat")
        // Scrolls first because the settings sit below the contact list in a scrolling column.
        rule.onNodeWithText("Abgerundetes Quadrat").performScrollTo().performClick()
        assertEquals(Color.GREEN, openAndSave().getPixel(55, 90))
    }

    @Test
    fun drawsTheBackgroundImage() {
        // 23 x 30 px scaled to cover the 220 x 280 collage: the width comes to 219.99998 in floats
        val image = File("target/background.png").apply { writeBytes(pngOf(Color.GREEN, 23, 30)) }
        // Given one contact, since an empty project shows a message instead.
        val id = project("Bild", "Anna Becker")
        // Sets the image URI straight in the database instead of going through the picker.
        db { updateProject(getProjectById(id)!!.copy(backgroundImageUri = Uri.fromFile(image).toString())) }
        openProject("Bild")
        assertEquals(Color.rgb(120, 255, 120), openAndSave().getPixel(5, 5))
    }

    @Test
    fun projectWithoutContactsSaysSo() {
        // No names are given, so insertContacts gets an empty list.
        project("Leer")
        openProject("Leer")
        rule.onNodeWithContentDescription("Sammelbild").performClick()
        waitForText("Keine Kontakte vorhanden.")
    }
}
