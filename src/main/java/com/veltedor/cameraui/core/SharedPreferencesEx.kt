/*
 * Opens an editor, applies the changes block, then saves with apply().
 */
package com.veltedor.cameraui.core

import android.content.SharedPreferences

fun SharedPreferences.edit(changes: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
    edit()
        .changes()
        .apply()
}
