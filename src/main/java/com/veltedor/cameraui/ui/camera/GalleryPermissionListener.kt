/*
 * Routes one Dexter permission result to CameraFragment: a grant calls openGallery, and a denial
 * is ignored.
 */
package com.veltedor.cameraui.ui.camera

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

class GalleryPermissionListener internal constructor(private val fragment: CameraFragment) : PermissionListener {
    override fun onPermissionGranted(response: PermissionGrantedResponse) = fragment.openGallery()

    override fun onPermissionDenied(response: PermissionDeniedResponse) = Unit

    /**
     * Continues the request straight away, without any rationale screen of its own.
     */
    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) =
            token.continuePermissionRequest()
}
