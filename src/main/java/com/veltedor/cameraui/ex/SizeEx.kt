/*
 * Shrinks sizes while keeping aspect ratio: scale fits both sides within a bound, while
 * scaleForPageSize caps only the width (portrait) or the height (landscape).
 */
package com.veltedor.cameraui.ex

import android.util.Size

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

fun Size.scale(maxDimen: Int): Size {
    if (max(width, height) < maxDimen) {
        return this
    }
    // E.g. 4000x3000 with maxDimen 2000: scale is min(0.5, 0.667) = 0.5, giving 2000x1500.
    val scale = min(maxDimen / width.toFloat(), maxDimen / height.toFloat())
    val dWidth = (width * scale).roundToInt()
    val dHeight = (height * scale).roundToInt()
    return Size(dWidth, dHeight)
}

fun Size.scaleForPageSize(portrait: Boolean, maxSize: Int = MAX_IMAGE_SIZE_PX): Size {
    return if (portrait) {
        if (width > maxSize) {
            // E.g. portrait 5000x4000 with the 2500 cap: 4000/5000*2500 = 2000, truncated by toInt
            // rather than rounded.
            val scaledHeight = height.toFloat() / width * maxSize
            Size(maxSize, scaledHeight.toInt())
        } else {
            Size(width, height)
        }
    } else {
        if (height > maxSize) {
            val scaledWidth = width.toFloat() / height * maxSize
            Size(scaledWidth.toInt(), maxSize)
        } else {
            Size(width, height)
        }
    }
}

private const val MAX_IMAGE_SIZE_PX = 2500
