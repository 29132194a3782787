/*
 * Serves the Storage Access Framework's documents contract from plain files under one base
 * directory, so the app's document code can run in tests. install sets that shared base and
 * registers the provider; every later call resolves document ids as paths relative to it. query
 * answers both single-document and children Uris. call creates or renames a file and hands back
 * its Uri under the caller's tree.
 */
package com.veltedor.cameraui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File

// The host's storage, which Robolectric lacks: a small provider of the documents contract
// (tree and document Uris, children, create, rename, open) over the folders of a directory
class TestDocuments : ContentProvider() {
    companion object {
        private const val AUTHORITY = "com.veltedor.test.documents"
        /**
         * Shared by every instance Robolectric creates; install must run before any query, open or
         * call.
         */
        private lateinit var base: File

        // installs the provider over base's folders and gives the tree Uri of the folder
        fun install(base: File, folder: String): Uri {
            this.base = base
            File(base, folder).mkdirs()
            Robolectric.setupContentProvider(TestDocuments::class.java, AUTHORITY)
            // The tree's root document id is the folder name, which is itself a path relative to
            // base.
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder)
        }
    }

    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri))

    /**
     * Building under the caller's tree keeps returned Uris inside the tree access the app already
     * holds.
     */
    private fun uri(tree: Uri, file: File) = DocumentsContract.buildDocumentUriUsingTree(tree, file.relativeTo(base).path)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            // Child-listing Uris end in "children"; listFiles returns null for a non-directory, so
            // that case fails at the !!.
            val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.toList() else listOf(file(uri))
            // A missing file yields an empty cursor instead of an error, which is how callers can
            // tell it does not exist.
            files.filter { it.exists() }.forEach { file ->
                val values = mapOf(
                    Document.COLUMN_DOCUMENT_ID to file.relativeTo(base).path,
                    Document.COLUMN_DISPLAY_NAME to file.name,
                    Document.COLUMN_MIME_TYPE to if (file.isDirectory) Document.MIME_TYPE_DIR else if (file.extension == "docx") TestHost.DOCX else "application/octet-stream",
                    Document.COLUMN_FLAGS to (Document.FLAG_SUPPORTS_WRITE or Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_RENAME),
                    Document.COLUMN_LAST_MODIFIED to file.lastModified(),
                )
                // Columns follow the caller's projection order; a requested column not in the map
                // gets null.
                addRow(columnNames.map { values[it] })
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable("uri", Uri::class.java)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        // A created file keeps its parent; a renamed file stays in the same folder, and the result
        // of renameTo is not checked.
        val file = when (method) {
            "android:createDocument" -> File(file(uri), name).apply { createNewFile() }
            "android:renameDocument" -> File(file(uri).parentFile, name).also { file(uri).renameTo(it) }
            else -> throw UnsupportedOperationException(method)
        }
        return Bundle().apply { putParcelable("uri", uri(uri, file)) }
    }

    /**
     * Insert, delete, update and type lookup are unsupported and return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
