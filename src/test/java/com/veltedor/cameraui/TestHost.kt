package com.veltedor.cameraui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.karumi.dexter.Dexter
import com.karumi.dexter.DexterActivity
import io.fotoapparat.Fotoapparat
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Random

// What the host (Android, the user, the camera) does around the app in the tests
object TestHost {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /**
     * Reads private static fields of the libraries by name, so renaming a field in a library
     * breaks this.
     */
    private fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    // a new process: the manifest's startup provider initializes WorkManager, no library keeps state
    // of an earlier one (FileProvider's roots, Dexter's request, WorkManager and its initializer), and no picture is before the camera
    fun startProcess() {
        (static(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
        // Static fields outlive the test's Application, so every singleton is reset here before
        // anything runs.
        static(Dexter::class.java, "instance").set(null, null)
        static(WorkManagerImpl::class.java, "sDefaultInstance").set(null, null)
        static(WorkManagerImpl::class.java, "sDelegatedInstance").set(null, null)
        // AppInitializer is cleared before the provider below runs. Otherwise its old instance
        // would count WorkManager as already initialized.
        static(AppInitializer::class.java, "sInstance").set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // No picture is before the camera until a test sets one.
        System.clearProperty(Fotoapparat.PICTURE_PROPERTY)
    }

    // the user starts the app, camera allowed, with a picture before the camera
    fun camera(width: Int = 400, height: Int = 300, intent: Intent = launcherIntent()): ActivityController<NewCameraActivity> {
        // Set before the activity is built, so the camera finds the picture from the start.
        System.setProperty(Fotoapparat.PICTURE_PROPERTY, jpeg("photo.jpg", width, height).path)
        // Granted before setup, so no Dexter dialog is started.
        allowCamera()
        return Robolectric.buildActivity(NewCameraActivity::class.java, intent).setup().also { idle() }
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    // the settings screen, opened from the camera screen
    fun settingsFromCamera(): SettingsActivity {
        click(camera().get(), R.id.tvSettings)
        val intent = nextStarted()
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle() }
    }

    fun idle() {
        // Five rounds with a 30 ms sleep, about 150 ms in all, let short work from other threads
        // post back to the main looper. Longer work needs idleUntil.
        repeat(5) {
            Thread.sleep(30)
            ShadowLooper.idleMainLooper()
        }
    }

    // waits for work the app does off the main thread
    fun idleUntil(condition: () -> Boolean) {
        // Gives up after 20 s without failing, so callers must assert the condition afterwards.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    // a JPEG photo with detail in it, so that its compression quality shows in its size
    fun jpeg(name: String, width: Int, height: Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The seed comes from the size, so the same size always draws the same picture: 400x300
        // gives seed 12700.
        val random = Random(width * 31L + height)
        val paint = Paint()
        canvas.drawColor(Color.WHITE)
        repeat(400) {
            paint.color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
            val x = random.nextInt(width).toFloat()
            val y = random.nextInt(height).toFloat()
            // Radius is 4 up to 3 + width/8, which is 4 to 53 for width 400. nextInt(0) throws for
            // widths under 8.
            canvas.drawCircle(x, y, 4f + random.nextInt(width / 8), paint)
        }
        // The same name overwrites the file and gives an equal Uri, as
        // oneGalleryPictureGoesAsTheStream relies on.
        val file = File(app.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    fun allowCamera() = shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)

    // the user answers the permission dialog that Dexter opened
    fun answerDexter(permission: String, grant: Boolean) {
        val intent = shadowOf(app).nextStartedActivity
        // The app first starts DexterActivity, which then starts the system permission request.
        assertEquals(DexterActivity::class.java.name, intent.component?.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        // Exactly this one permission must have been asked for.
        assertEquals(listOf(permission), shadowOf(dexter).lastRequestedPermission.requestedPermissions.toList())
        // The grant state is set before the result is delivered, so checkSelfPermission agrees
        // with what Dexter reports.
        if (grant) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        dexter.onRequestPermissionsResult(shadowOf(dexter).lastRequestedPermission.requestCode, arrayOf(permission), intArrayOf(result))
        idle()
    }

    // the next activity the app starts, once its work off the main thread is done
    fun nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept at its first non-null
        // reading.
        idleUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent ?: throw AssertionError("no activity was started")
    }

    // the share chooser the app opened: its ACTION_SEND intent
    fun sharedIntent(): Intent {
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(DOCX, send.type)
        return send
    }

    fun docx(uri: Uri): XWPFDocument = app.contentResolver.openInputStream(uri)!!.use { XWPFDocument(it) }

    fun sharedDocx(): XWPFDocument = docx(sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)

    // the dialog on the screen, its message, and the user pressing one of its buttons
    fun dialog(): MaterialDialog = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * The latest dialog stays recorded after dismissal, so only a showing one counts. A latest
     * dialog of another type throws ClassCastException.
     */
    fun dialogOrNull(): MaterialDialog? = (ShadowDialog.getLatestDialog() as MaterialDialog?)?.takeIf { it.isShowing }

    fun MaterialDialog.messageText(): String =
        view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

    fun MaterialDialog.press(button: WhichButton) {
        getActionButton(button).performClick()
        idle()
    }

    const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

    /**
     * Requires a launcher activity in the manifest, or the !! fails.
     */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

}
