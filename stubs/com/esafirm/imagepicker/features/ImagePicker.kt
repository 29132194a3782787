// Stand-in for the esafirm image picker (not served): hands on to the system's content picker
// for images (ACTION_OPEN_DOCUMENT, several at once in MULTIPLE mode) and returns the picked Uris.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image

enum class ImagePickerMode { SINGLE, MULTIPLE }

class ImagePickerConfig {
    var mode = ImagePickerMode.MULTIPLE
    var folderMode = false
    var includeVideo = false
    var showCamera = false
    var folderTitle: String? = null
    internal var logEnabled = true
}

fun ImagePickerConfig(builder: ImagePickerConfig.() -> Unit) = ImagePickerConfig().apply(builder)

fun ImagePickerConfig.enableLog(isEnable: Boolean) {
    logEnabled = isEnable
}

fun Fragment.registerImagePicker(callback: (List<Image>) -> Unit): ActivityResultLauncher<ImagePickerConfig> =
    registerForActivityResult(PickImages(), callback)

private class PickImages : ActivityResultContract<ImagePickerConfig, List<Image>>() {
    private var logEnabled = false

    override fun createIntent(context: Context, input: ImagePickerConfig): Intent {
        logEnabled = input.logEnabled
        return Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, if (input.includeVideo) arrayOf("image/*", "video/*") else arrayOf("image/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.mode == ImagePickerMode.MULTIPLE)
            .putExtra(Intent.EXTRA_TITLE, input.folderTitle)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Image> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val clip = intent.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
        if (logEnabled) Log.d("ImagePicker", "picked $uris")
        return uris.map { Image(it, it.path.orEmpty()) }
    }
}
