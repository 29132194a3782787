/*
 * Applies a solid color filter in SRC_ATOP mode, using the API 29 blend-mode class or the older
 * PorterDuff call depending on SDK level.
 */
package com.veltedor.cameraui.ex

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build

fun Drawable.setColorFilter(color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
    else
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}
