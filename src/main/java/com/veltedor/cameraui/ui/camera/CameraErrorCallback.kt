/*
 * Handles camera errors by only printing the exception's stack trace.
 */
package com.veltedor.cameraui.ui.camera

import io.fotoapparat.exception.camera.CameraException

internal object CameraErrorCallback : Function1<CameraException, Unit> {
    override fun invoke(error: CameraException) = error.printStackTrace()
}
