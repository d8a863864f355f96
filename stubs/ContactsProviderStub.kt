// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks. It holds only the contacts inserted into it, as data rows in an in-memory SQLite table,
// answers data queries with their projection, selection and sort order, and serves photos.
package com.daldezo.facepage.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.robolectric.Robolectric

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_uri TEXT, " +
                "mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)"
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("data", null, values)
        val lookup = values?.getAsString(Data.LOOKUP_KEY)
        if (values?.getAsString(Data.MIMETYPE) == Photo.CONTENT_ITEM_TYPE) {
            val photoUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "$lookup/photo")
            db.execSQL("UPDATE data SET photo_uri = ? WHERE lookup = ?", arrayOf(photoUri.toString(), lookup))
        }
        return ContentUris.withAppendedId(Data.CONTENT_URI, id)
    }

    /**
     * Every URI is answered from the one data table here, whereas the real contacts provider
     * serves a different table for each URI.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = db.query("data", projection, selection, selectionArgs, null, null, sortOrder)

    /** Photo URIs are content://com.android.contacts/contacts/<lookup>/photo. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val bytes = db.rawQuery(
            "SELECT data15 FROM data WHERE lookup = ? AND mimetype = ?",
            arrayOf(uri.pathSegments[1], Photo.CONTENT_ITEM_TYPE)
        ).use { if (it.moveToFirst()) it.getBlob(0) else throw FileNotFoundException(uri.toString()) }
        val file = File.createTempFile("photo", null, context!!.cacheDir).apply { writeBytes(bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    /**
     * update and delete change nothing and report 0 rows, unlike the real provider; getType also
     * gives null where the real one returns a MIME type.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        fun register(): ContactsProviderStub =
            Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)

        /** Inserts one contact as its name, phone and photo rows; returns its lookup key. */
        fun addContact(resolver: ContentResolver, first: String, last: String, phone: String?, photo: ByteArray?): String {
            val lookup = UUID.randomUUID().toString()
            fun row(mimetype: String, vararg data: Pair<String, Any>) = resolver.insert(
                Data.CONTENT_URI,
                ContentValues().apply {
                    put(Data.LOOKUP_KEY, lookup)
                    put(Data.DISPLAY_NAME_PRIMARY, "$first $last".trim())
                    put(Data.MIMETYPE, mimetype)
                    data.forEach { (k, v) -> if (v is ByteArray) put(k, v) else put(k, v.toString()) }
                }
            )
            row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME to first, StructuredName.FAMILY_NAME to last)
            phone?.let { row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it) }
            photo?.let { row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to it) }
            return lookup
        }
    }
}
