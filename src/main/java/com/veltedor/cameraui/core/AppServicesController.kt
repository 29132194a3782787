package com.veltedor.cameraui.core

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class AppServicesController(private val context: Context) {

    companion object {
        fun instance(context: Context) = AppServicesController(context.applicationContext)
    }

    fun isGmsAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
