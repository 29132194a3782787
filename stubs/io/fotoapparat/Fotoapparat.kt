// Stand-in for the Fotoapparat camera library (not served): the camera is a device, so this one
// "shoots" the image file named by the system property fotoapparat.picture, and its preview
// resolution is that picture's size. With no readable picture it reports a CameraException.
package io.fotoapparat

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.CameraParameters
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.view.CameraRenderer
import io.fotoapparat.view.FocalPointSelector
import java.io.File

class Fotoapparat(
    context: Context,
    private val view: CameraRenderer,
    private val scaleType: ScaleType,
    focusView: FocalPointSelector,
    private val lensPosition: LensPosition,
    private val cameraErrorCallback: (CameraException) -> Unit,
    private val logger: Logger,
) {
    companion object {
        const val PICTURE_PROPERTY = "fotoapparat.picture"
    }

    private val mainHandler = Handler(context.mainLooper)
    private var picture: File? = null

    fun start() {
        picture = System.getProperty(PICTURE_PROPERTY)?.let(::File)?.takeIf { it.canRead() }
        val bitmap = picture?.let { BitmapFactory.decodeFile(it.path) }
        if (bitmap == null) {
            picture = null
            fail("camera $lensPosition is not available")
        } else {
            logger.log("camera $lensPosition started")
            view.setPreview(bitmap, scaleType)
        }
    }

    fun stop() {
        picture = null
        view.setPreview(null, scaleType)
        logger.log("camera $lensPosition stopped")
    }

    fun takePicture(): PhotoResult = PhotoResult(mainHandler, picture)

    fun getCurrentParameters(): PendingResult<CameraParameters> = PendingResult(view::whenReady) {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(picture?.path ?: throw CameraException("camera is not started"), options)
        CameraParameters(Resolution(options.outWidth, options.outHeight))
    }

    private fun fail(message: String) {
        logger.log(message)
        mainHandler.post { cameraErrorCallback(CameraException(message)) }
    }
}
