package com.veltedor.cameraui.ui.camera

internal class CameraFragmentInitUnlockButtonClosure1x1x1(private val fragment: CameraFragment) : Function1<Boolean, Unit> {
    override fun invoke(unlocked: Boolean) {
        if (unlocked) fragment.initView(fragment.requireView())
    }
}
