// Stand-in for the device's media provider (authority media), which Robolectric lacks. insert keeps
// DISPLAY_NAME and RELATIVE_PATH; opening the returned URI reaches a real file under the folder that
// the system property facepage.media.dir names (default target/media).
package com.daldezo.facepage.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStub : ContentProvider() {
    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val root = System.getProperty("facepage.media.dir", "target/media")
        val dir = File(root, values!!.getAsString(MediaColumns.RELATIVE_PATH)).apply { mkdirs() }
        files += File(dir, values.getAsString(MediaColumns.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    /**
     * query always gives null here, and update and delete change nothing, unlike the real media
     * provider, which returns a cursor and edits or removes rows.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ) = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        fun register(): MediaStoreStub = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
    }
}
