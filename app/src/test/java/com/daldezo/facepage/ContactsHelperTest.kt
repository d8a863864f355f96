/*
 * Checks that ContactsHelper.loadContacts turns the stub's data rows into exactly one
 * DeviceContact per contact. One contact has only a name row; the other has name, phone and photo
 * rows.
 */
package com.daldezo.facepage

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daldezo.facepage.contacts.ContactsHelper
import com.daldezo.facepage.contacts.DeviceContact
import com.daldezo.facepage.stubs.ContactsProviderStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContactsHelperTest {
    @Test
    fun readsNamesPhoneAndPhotoOncePerContact() {
        ContactsProviderStub.register()
        val resolver = ApplicationProvider.getApplicationContext<FacePageApp>().contentResolver
        val ben = ContactsProviderStub.addContact(resolver, "Ben", "von Albrecht", null, null)
        val anna = ContactsProviderStub.addContact(resolver, "Anna", "Becker", "+49 30 1234567", pngOf(Color.GREEN))

        // Anna comes first although she was inserted second, so the result is not in insertion
        // order.
        val (first, second) = ContactsHelper.loadContacts(resolver).also { assertEquals(2, it.size) }
        assertEquals(listOf(anna, "Anna Becker", "Anna", "Becker", "+49 30 1234567"),
            listOf(first.lookupKey, first.displayName, first.firstName, first.lastName, first.phoneNumber))
        // The photo URI must open through the resolver and decode to a bitmap, so it has to point
        // at the stored photo bytes.
        assertNotNull(resolver.openInputStream(Uri.parse(first.photoUri))!!.use { BitmapFactory.decodeStream(it) })
        assertEquals(DeviceContact(ben, "Ben von Albrecht", "Ben", "von Albrecht", null, null), second)
    }
}
