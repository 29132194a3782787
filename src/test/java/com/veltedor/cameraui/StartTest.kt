/*
 * Robolectric tests of how the camera screen starts, each beginning from a fresh process through
 * TestHost.startProcess. Without the camera permission, the test answers Dexter's request by hand:
 * a denial leaves the permission placeholder visible, and a later grant through the placeholder's
 * button hides it. With the permission already given, the camera controls must show, and the
 * shutter's width must follow the preview's height. printScreen writes the visible view tree and a
 * PNG of the screen for inspection.
 */
package com.veltedor.cameraui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltedor.cameraui.TestHost.answerDexter
import com.veltedor.cameraui.TestHost.idle
import com.veltedor.cameraui.TestHost.launcherIntent
import io.fotoapparat.Fotoapparat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = TestHost.startProcess()

    @Test
    fun withoutCameraPermissionShowsThePlaceholderAndDexterAsks() {
        val activity = Robolectric.buildActivity(NewCameraActivity::class.java, launcherIntent()).setup().get()
        // Runs the main looper first so that Dexter's activity start is recorded before
        // answerDexter reads it.
        idle()
        answerDexter(Manifest.permission.CAMERA, grant = false)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.permission_placeholder).visibility)
        val grant = activity.findViewById<View>(R.id.tvGrantButton)
        assertTrue(grant.isShown)
        // Puts a picture before the camera ahead of the grant, so the camera has something to show
        // once the permission arrives.
        System.setProperty(Fotoapparat.PICTURE_PROPERTY, TestHost.jpeg("photo.jpg", 400, 300).path)
        grant.performClick()
        idle()
        answerDexter(Manifest.permission.CAMERA, grant = true)
        // INVISIBLE rather than GONE is the state the activity leaves behind once the camera is
        // allowed, as the second test also checks.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.permission_placeholder).visibility)
    }

    @Test
    fun withCameraPermissionLaysOutTheCameraControls() {
        val activity = TestHost.camera().get()

        val root = activity.findViewById<View>(android.R.id.content)
        for (id in listOf(R.id.camera_view, R.id.picture, R.id.ivGallery, R.id.ivOrientation, R.id.tvSettings)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.permission_placeholder).visibility)
        val picture = activity.findViewById<View>(R.id.picture)
        // The shutter is sized from the preview, and integer truncation applies: a 1000 px high
        // preview gives 181.8, so the width must be 181.
        assertEquals((activity.findViewById<View>(R.id.camera_view).height / 5.5).toInt(), picture.width)
        printScreen(root, "camera-screen")
    }

    // what the screen shows: each view on it, and a picture of it under target/
    private fun printScreen(root: View, name: String) {
        fun describe(view: View, depth: Int) {
            // Hidden views are skipped together with their whole subtree, so the dump lists only
            // what is on screen.
            if (!view.isShown) return
            // Views without an id print an empty id instead of failing in the resource lookup.
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
            val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
            println("  ".repeat(depth) + "${view.javaClass.simpleName} $id$text ${view.width}x${view.height}")
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { describe(group.getChildAt(it), depth + 1) } }
        }
        describe(root, 0)
        // Needs a laid-out root, since Bitmap.createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or outputStream throws.
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture of the screen: ${file.absolutePath}")
    }
}
