// Stand-in for Fotoapparat's camera parameters (not served).
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop, CenterInside }

class Resolution(val width: Int, val height: Int) {
    val aspectRatio: Float get() = width.toFloat() / height
}

class CameraParameters(val previewResolution: Resolution)
