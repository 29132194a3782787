/*
 * Reports whether the device's API level is at least Android O or Q by comparing
 * Build.VERSION.SDK_INT.
 */
package com.veltedor.cameraui.core

import android.os.Build

object Compatibility {

    fun hasO(): Boolean {
        return has(Build.VERSION_CODES.O)
    }

    fun hasQ(): Boolean {
        return has(Build.VERSION_CODES.Q)
    }

    private fun has(SdkVersion: Int): Boolean {
        return Build.VERSION.SDK_INT >= SdkVersion
    }

}
