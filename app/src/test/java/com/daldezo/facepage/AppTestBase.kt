/*
 * Shared fixture for the app's UI tests. Before each test it registers ContactsProviderStub and
 * MediaStoreStub and grants READ_CONTACTS. It also offers helpers to seed and read the database,
 * wait on background work and open a project from its list entry.
 */
package com.daldezo.facepage

import android.Manifest
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daldezo.facepage.data.Project
import com.daldezo.facepage.data.ProjectContact
import com.daldezo.facepage.data.ProjectDao
import com.daldezo.facepage.stubs.ContactsProviderStub
import com.daldezo.facepage.stubs.MediaStoreStub
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A small one-colour PNG, as a contact's photo. */
fun pngOf(color: Int, width: Int = 10, height: Int = 10): ByteArray = ByteArrayOutputStream().also {
    // Fills the whole bitmap with one colour before encoding, so pngOf(Color.GREEN, 23, 30) gives
    // a 23 x 30 green image.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        .compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** MainActivity as the launcher starts it, with the stand-ins registered and READ_CONTACTS granted. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    // Read on each access, so it follows the rule's current activity.
    val app get() = rule.activity.application as FacePageApp

    @Before
    fun host() {
        ContactsProviderStub.register()
        MediaStoreStub.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    // Runs the block on the DAO and blocks the calling thread until it returns.
    fun <T> db(block: suspend ProjectDao.() -> T): T = runBlocking { app.database.projectDao().block() }

    // Takes only the current list from the flow, not later updates.
    fun contactsOf(projectId: Long) = db { getContactsForProject(projectId).first() }

    /** Waits for work on other threads (Room, IO) that Compose's idling does not track, running
     *  what they post to the main looper as a device would. */
    fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll drains the main looper before it checks the condition, and waitUntil fails
        // after ten seconds.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** A stored project with contacts at positions 0.. in the given order; returns its id. */
    fun project(name: String, vararg names: String, edit: (ProjectContact) -> ProjectContact = { it }): Long = db {
        val id = insertProject(Project(name = name))
        // Each name must contain a space, so "Anna Becker" gives first "Anna" and last "Becker". A
        // name without a space throws, and words past the second are dropped.
        insertContacts(names.mapIndexed { i, n ->
            val (first, last) = n.split(" ")
            // deviceContactId holds the full name, and edit may change each row before it is
            // inserted.
            edit(ProjectContact(projectId = id, deviceContactId = n, firstName = first, lastName = last,
                photoUri = null, phoneNumber = null, position = i))
        })
        id
    }

    /** Opens a project's detail screen from the project list. */
    fun openProject(name: String) {
        // Waits for the list entry, then for the detail screen's "Einstellungen" heading.
        waitForText(name)
        click(name)
        waitForText("Einstellungen")
    }
}
