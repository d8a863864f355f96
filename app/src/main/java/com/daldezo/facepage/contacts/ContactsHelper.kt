/*
 * Reads the device's contacts in a single query over name rows and phone rows, and folds the rows
 * of each contact into one DeviceContact keyed by its lookup key.
 */
package com.daldezo.facepage.contacts

import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

object ContactsHelper {

    /** One entry per contact, in display name order, from its name and phone data rows. */
    fun loadContacts(resolver: ContentResolver): List<DeviceContact> {
        // The map keeps insertion order, so the returned list follows the sort position of each
        // contact's first row.
        val contacts = LinkedHashMap<String, DeviceContact>()
        resolver.query(
            Data.CONTENT_URI,
            arrayOf(
                Data.LOOKUP_KEY, Data.DISPLAY_NAME_PRIMARY, Data.PHOTO_URI, Data.MIMETYPE,
                StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, Phone.NUMBER
            ),
            "${Data.MIMETYPE} IN (?, ?)",
            arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE),
            "${Data.DISPLAY_NAME_PRIMARY} COLLATE NOCASE"
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a lookup key are skipped.
                val key = c.getString(0) ?: continue
                val contact = contacts.getOrPut(key) {
                    // A new entry starts with empty names and no phone, and takes its display name
                    // and photo from whichever of its rows comes first.
                    DeviceContact(key, c.getString(1).orEmpty(), "", "", c.getString(2), null)
                }
                // A name row sets both names, and a phone row keeps the first number seen, so a
                // second phone row for the same key changes nothing.
                contacts[key] = if (c.getString(3) == StructuredName.CONTENT_ITEM_TYPE) {
                    contact.copy(firstName = c.getString(4).orEmpty(), lastName = c.getString(5).orEmpty())
                } else {
                    contact.copy(phoneNumber = contact.phoneNumber ?: c.getString(6))
                }
            }
        }
        // With a null cursor the loop never runs and the list is empty.
        return contacts.values.toList()
    }
}
