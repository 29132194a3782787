/*
 * Reads build-time settings from app resources: two strings and two booleans, one of which,
 * enable_in_app, BillingController combines with service availability to decide whether billing
 * runs at all.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R

class ConfigController(
    val context: Context
) {

    companion object {
        /**
         * Returns the instance held by App; the cast fails if the application context is not App.
         */
        fun instance(context: Context): ConfigController {
            return (context.applicationContext as App).configController()
        }
    }


    fun documentProcessorClass(): String {
        return context.getString(R.string.document_processor)
    }

    fun firstVersionWithInApp(): String {
        return context.getString(R.string.first_version_with_in_app)
    }


    fun proVersion() = context.resources.getBoolean(R.bool.pro_version)

    fun enabledInApp() = context.resources.getBoolean(R.bool.enable_in_app)

}
