/*
 * Starts an activity to handle a URI with the given action; a null URI does nothing, and flags -1
 * leaves them unset.
 */
package com.veltedor.cameraui.ex

import android.app.Activity
import android.content.Intent
import android.net.Uri

fun Activity.goToUri(uri: Uri?, action: String = Intent.ACTION_VIEW, flags: Int = -1) {
    if (uri != null) {
        val intent = Intent(action)
        intent.data = uri
        if (flags != -1)
            intent.flags = flags
        startActivity(intent)
    }
}
