package com.veltedor.cameraui.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Size
import com.veltedor.cameraui.ex.toByteArray

class ImageBytes(val byteArray: ByteArray, val width: Int, val height: Int) {

    fun size() = Size(width, height)

    fun rotate(degrees: Float): ImageBytes {
        if (degrees % 360 == 0f) return this
        val bitmap = decode()
        val matrix = Matrix().apply { postRotate(degrees) }
        return encode(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true), false)
    }

    fun compress(optimize: Boolean): ImageBytes = encode(decode(), optimize)

    private fun decode(): Bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)

    private fun encode(bitmap: Bitmap, optimize: Boolean) =
        ImageBytes(bitmap.toByteArray(optimize), bitmap.width, bitmap.height).also { bitmap.recycle() }
}
