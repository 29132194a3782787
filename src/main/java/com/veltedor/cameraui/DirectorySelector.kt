package com.veltedor.cameraui

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

// Lets the user pick a folder with the system picker (ACTION_OPEN_DOCUMENT_TREE)
class DirectorySelector(private val activity: ComponentActivity) {

    private var launcher: ActivityResultLauncher<Uri?>? = null
    private var callback: ((Uri?) -> Unit)? = null

    fun init() {
        launcher = activity.activityResultRegistry.register(
            "directory_selector",
            ActivityResultContracts.OpenDocumentTree()
        ) { uri ->
            uri?.let {
                activity.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            callback?.invoke(uri)
            callback = null
        }
    }

    fun select(callback: (Uri?) -> Unit) {
        this.callback = callback
        launcher?.launch(null)
    }

    fun close() {
        launcher?.unregister()
    }
}
