/*
 * Seeds contacts from a CSV into the registered content providers and captures the launched
 * activity's root as a PNG, as a single test method run under Robolectric with native graphics.
 */
package com.daldezo.facepage

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daldezo.facepage.stubs.ContactsProviderStub
import com.daldezo.facepage.stubs.MediaStoreStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: the host's part of a device under Robolectric. It registers the stubs/
 * stand-ins, seeds the contacts from stubs/contacts.csv (or the CSV named by -Dfacepage.contacts:
 * first name, last name, phone, photo file relative to the CSV), grants READ_CONTACTS as a user
 * would, launches MainActivity and writes what the screen shows to target/facepage-start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = rule.activity.application
        ContactsProviderStub.register()
        MediaStoreStub.register()
        // The default path is relative to the working directory.
        val csv = File(System.getProperty("facepage.contacts", "../stubs/contacts.csv"))
        // Four empty strings are appended so that short lines still destructure: "Anna,Becker"
        // gives an empty phone and photo. Fields past the fourth are ignored.
        csv.readLines().filter { it.isNotBlank() }.forEach { line ->
            val (first, last, phone, photo) = (line.split(",").map { it.trim() } + List(4) { "" })
            // Empty phone or photo fields become null, and photo files are read relative to the
            // CSV's own directory.
            ContactsProviderStub.addContact(
                app.contentResolver, first, last, phone.ifEmpty { null },
                photo.ifEmpty { null }?.let { File(csv.absoluteFile.parentFile, it).readBytes() }
            )
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Waits until Compose is idle so the capture shows the settled screen.
        rule.waitForIdle()
        File("target/facepage-start.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
