/*
 * Robolectric tests of turning pictures from the gallery or from other apps into a DOCX.
 * galleryPick drives the picker and its result, imageUri makes JPEGs of given sizes, and pictures
 * reads each embedded picture's size back in points. Several gallery pictures go through
 * SharingActivity into one document, while a single gallery pick is passed on as the stream.
 * Images shared from other apps are converted, wait for Share, or fail with a toast.
 */
package com.veltedor.cameraui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import com.veltedor.cameraui.TestHost.camera
import com.veltedor.cameraui.TestHost.click
import com.veltedor.cameraui.TestHost.answerDexter
import com.veltedor.cameraui.TestHost.app
import com.veltedor.cameraui.TestHost.idle
import com.veltedor.cameraui.TestHost.idleUntil
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.sharing.SharingActivity
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    @Before
    fun setUp() = TestHost.startProcess()

    // each picture's extent in points, page by page
    private fun pictures(document: XWPFDocument) = document.paragraphs.flatMap { it.runs }.flatMap { it.embeddedPictures }
        .map { it.ctPicture.spPr.xfrm.ext.let { ext -> (ext.cx / 12700).toInt() to (ext.cy / 12700).toInt() } }

    private fun galleryPick(result: Int, data: Intent?): NewCameraActivity {
        val activity = camera().get()
        click(activity, R.id.ivGallery)
        // The storage permission is answered through Dexter only when it is not already granted,
        // so a second pick in the same test skips it.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            answerDexter(Manifest.permission.READ_EXTERNAL_STORAGE, grant = true)
        }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Discards the next activity started on the application, so it does not appear in the
        // test's later checks.
        shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        // The picker must ask for images and allow several at once.
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        shadowOf(activity).receiveResult(picker.intent, result, data)
        idle()
        return activity
    }

    private fun imageUri(name: String, width: Int, height: Int) = Uri.fromFile(TestHost.jpeg(name, width, height))

    @Test
    fun galleryPicturesBecomeOneDocxAPageAnImage() {
        val data = Intent().apply {
            // Two images go in the ClipData, 400x300 px and 300x400 px.
            clipData = ClipData.newRawUri("", imageUri("a.jpg", 400, 300)).apply {
                addItem(ClipData.Item(imageUri("b.jpg", 300, 400)))
            }
        }
        galleryPick(Activity.RESULT_OK, data)
        val intent = TestHost.nextStarted()
        assertEquals(SharingActivity::class.java.name, intent.component!!.className)
        // Several picked pictures are handed to SharingActivity as an array of Uri strings.
        assertEquals(2, intent.getStringArrayExtra(SharingActivity.EXTRA_URIS)!!.size)

        val sharing = Robolectric.buildActivity(SharingActivity::class.java, intent).setup().get()
        // 400x300 px shrinks to 300x225 pt and 300x400 px to 225x300 pt, kept in pick order.
        assertEquals(listOf(300 to 225, 225 to 300), pictures(TestHost.sharedDocx()))
        // The sharing screen finishes by itself once it has shared.
        idleUntil { sharing.isFinishing }
        assertTrue(sharing.isFinishing)
    }

    @Test
    fun oneGalleryPictureGoesAsTheStreamAndPickingNothingDoesNothing() {
        galleryPick(Activity.RESULT_OK, Intent().setData(imageUri("a.jpg", 400, 300)))
        val intent = TestHost.nextStarted()
        // A single pick starts an intent that carries the picked Uri itself as EXTRA_STREAM.
        assertEquals(imageUri("a.jpg", 400, 300), intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        galleryPick(Activity.RESULT_CANCELED, null)
        // A cancelled pick with no data starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anImageSharedFromAnotherAppBecomesADocx() {
        // The read permission is granted up front because the shared file Uri is read directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // setPackage limits resolution to this app, so the check shows SharingActivity handles
        // ACTION_SEND for image/jpeg.
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(app.packageName)
            .putExtra(Intent.EXTRA_STREAM, imageUri("a.jpg", 300, 400))
        val resolved = app.packageManager.resolveActivity(send, 0)!!
        assertEquals(SharingActivity::class.java.name, resolved.activityInfo.name)

        val sharing = Robolectric.buildActivity(SharingActivity::class.java, send).setup().get()
        assertEquals(listOf(225 to 300), pictures(TestHost.sharedDocx()))
        idleUntil { sharing.isFinishing }
        assertTrue(sharing.isFinishing)
    }

    @Test
    fun withoutAutoShareASharedImageWaitsForTheShareButton() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        SettingsController.with(app).writeAutoShare(false)
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, imageUri("a.jpg", 300, 400))
        val sharing = Robolectric.buildActivity(SharingActivity::class.java, send).setup().get()
        // With auto-share off, the activity stays open at the Open and Share row and finishes only
        // after Share is clicked.
        idleUntil { sharing.findViewById<View>(R.id.buttonsLayout).isShown }
        assertFalse(sharing.isFinishing)

        click(sharing, R.id.shareButton)
        assertEquals(1, TestHost.sharedDocx().allPictures.size)
        assertTrue(sharing.isFinishing)
    }

    @Test
    fun anInputThatIsNoImageGivesTheToastAndFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val text = File(app.cacheDir, "notes.txt").apply { writeText("not a picture") }
        // The MIME type claims JPEG but the file holds text, so decoding fails.
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text))

        val sharing = Robolectric.buildActivity(SharingActivity::class.java, send).setup().get()
        idleUntil { sharing.isFinishing }
        assertEquals(app.getString(R.string.error_is_not_a_recognized_imageformat), ShadowToast.getTextOfLatestToast())
        assertTrue(sharing.isFinishing)
        // Nothing is shared for the failed input.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
