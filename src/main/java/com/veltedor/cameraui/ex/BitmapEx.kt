/*
 * Compresses a bitmap into an in-memory byte array, JPEG by default.
 */
package com.veltedor.cameraui.ex

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

fun Bitmap.toByteArray(optimize: Boolean = false, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
    val stream = ByteArrayOutputStream()
    // Optimize drops quality from 85 to 55; lossless PNG ignores quality.
    compress(format, if (optimize) 55 else 85, stream)
    return stream.toByteArray()
}
