package com.veltedor.cameraui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.veltedor.cameraui.ui.BackButtonListener
import com.veltedor.cameraui.ui.camera.CameraFragment

class NewCameraActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_DIALOG_MODE = "extra_dialog_mode"

        fun commonDialogIntent(context: Context) = dialogIntent(context, 2003)
        fun positiveDialogIntent(context: Context) = dialogIntent(context, 2001)
        fun negativeDialogIntent(context: Context) = dialogIntent(context, 2002)

        private fun dialogIntent(context: Context, mode: Int) =
            Intent(context, NewCameraActivity::class.java).putExtra(EXTRA_DIALOG_MODE, mode)
    }

    val dialogMode: Int by lazy { intent.getIntExtra(EXTRA_DIALOG_MODE, -1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CameraFragment.newInstance())
                .commit()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content)
        if ((fragment as? BackButtonListener)?.onBackPressed() != true) super.onBackPressed()
    }
}
