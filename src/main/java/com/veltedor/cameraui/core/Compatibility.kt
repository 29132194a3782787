package com.veltedor.cameraui.core

import android.os.Build

object Compatibility {

    fun hasO(): Boolean {
        return has(26)
    }

    fun hasQ(): Boolean {
        return has(29)
    }

    private fun has(SdkVersion: Int): Boolean {
        return Build.VERSION.SDK_INT >= SdkVersion
    }

}
