/*
 * Context helpers that load a drawable tinted with a color resource and read the app name string.
 */
package com.veltedor.cameraui.ex

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.veltedor.cameraui.R

fun Context.drawableWithTint(drawable: Int, color: Int): Drawable =
    ContextCompat.getDrawable(this, drawable)!!.apply {
        // Tint goes through the setColorFilter extension, so SRC_ATOP applies.
        setColorFilter(ContextCompat.getColor(this@drawableWithTint, color))
    }

val Context.appName: String
    get() = this.getString(R.string.app_name)
