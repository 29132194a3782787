/*
 * Reruns CameraFragment's view setup when a purchase reports unlocked; false does nothing.
 */
package com.veltedor.cameraui.ui.camera

internal class UnlockPurchaseCallback(private val fragment: CameraFragment) : Function1<Boolean, Unit> {
    override fun invoke(unlocked: Boolean) {
        if (unlocked) fragment.initView(fragment.requireView())
    }
}
