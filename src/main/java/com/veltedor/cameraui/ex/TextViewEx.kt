/*
 * Renders an HTML string into a TextView with clickable links, using compact HTML mode on API 24+
 * and the legacy parser before.
 */
package com.veltedor.cameraui.ex

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

fun TextView.setHtml(source: String) {
    text = fromHtmlCompat(source)
    // Without this movement method, link spans display but don't respond to taps.
    movementMethod = LinkMovementMethod.getInstance()
}

private fun fromHtmlCompat(source: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(source)
    }
}
