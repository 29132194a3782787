/*
 * Writes, locates and renames one output document, and every operation branches on whether
 * saveToUri is set. With a tree Uri it works through DocumentFile in the picked folder; otherwise
 * it uses a plain File in the app's external files directory. On the tree path, outUri and move
 * only look up an existing document, so outStream must have created it first.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.veltedor.cameraui.ex.removeRestrictedSymbolsFromPath
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

// A document written into the chosen folder tree (saveToUri) or into the app's external files
class OutputFile(val saveToUri: String?, val fileName: FileName, mime: String) {

    val mimeType = mime

    private val fullName get() = "${fileName.name}.${fileName.extension}"

    private fun tree(context: Context) = DocumentFile.fromTreeUri(context, Uri.parse(saveToUri))!!

    private fun file(context: Context) = File(context.getExternalFilesDir(null), fullName)

    fun outStream(context: Context): OutputStream =
        if (saveToUri != null) {
            val tree = tree(context)
            // An existing document with the same full name is reused, so repeated writes do not
            // add a second entry.
            val document = tree.findFile(fullName) ?: tree.createFile(mimeType, fullName)!!
            context.contentResolver.openOutputStream(document.uri)!!
        } else {
            FileOutputStream(file(context))
        }

    fun outUri(context: Context, authority: String): Uri =
        if (saveToUri != null) tree(context).findFile(fullName)!!.uri
        else FileProvider.getUriForFile(context, authority, file(context))

    fun move(context: Context, newName: FileName): OutputFile {
        val name = newName.name.removeRestrictedSymbolsFromPath()
        // If the name is empty once restricted symbols are removed, the current file is kept and
        // returned unchanged.
        if (name.isEmpty()) return this
        val moved = OutputFile(saveToUri, FileName(name, newName.extension), mimeType)
        if (saveToUri == null) {
            file(context).renameTo(moved.file(context))
            return moved
        }
        val document = tree(context).findFile(fullName)!!
        document.renameTo(moved.fullName)
        // The result takes its name from what the document reports after the rename, not from the
        // requested name.
        return OutputFile(saveToUri, FileName.parse(document.name!!), mimeType)
    }
}
