// Stand-in for Fotoapparat's results (not served): a picture is the camera's image file, decoded on demand.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import io.fotoapparat.exception.camera.CameraException
import java.io.File

class PendingResult<T>(private val schedule: (() -> Unit) -> Unit, private val compute: () -> T) {

    // blocks the calling thread until the result is known; throws what the camera failed with
    fun await(): T = compute()

    // hands the result, or null when the camera failed, to the callback later on the main thread
    fun whenAvailable(callback: (T?) -> Unit) {
        schedule { callback(runCatching(compute).getOrNull()) }
    }
}

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

class PhotoResult(private val mainHandler: Handler, private val picture: File?) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult({ mainHandler.post(it) }) {
        val bitmap = picture?.let { BitmapFactory.decodeFile(it.path) }
            ?: throw CameraException("no picture was taken")
        BitmapPhoto(bitmap, 0)
    }
}
