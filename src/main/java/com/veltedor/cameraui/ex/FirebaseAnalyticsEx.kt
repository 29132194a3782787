/*
 * Lets an analytics event be logged with the bundle left out.
 */
package com.veltedor.cameraui.ex

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

fun FirebaseAnalytics.logEvent(event: String, bundle: Bundle? = null) {
    this.logEvent(event, bundle)
}
