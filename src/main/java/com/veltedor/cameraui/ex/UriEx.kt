/*
 * Copies the content behind a Uri into a file; if openInputStream returns null, no file is
 * written.
 */
package com.veltedor.cameraui.ex

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

fun Uri.writeToFile(context: Context, file: File) {
    // The whole stream is read into memory before writing.
    context.contentResolver.openInputStream(this)?.use { input ->
        FileOutputStream(file).use { output ->
            output.write(input.readBytes())
            output.flush()
        }
    }
}
