/*
 * Robolectric tests of the shutter path: a photo from the test camera becomes a DOCX with one
 * picture. Depending on the settings, that document is shared, opened, renamed or stored
 * re-encoded. pageAndPicture reads page and picture sizes back with Apache POI, and
 * shootWithoutAutoShare leaves the progress panel waiting for a button. The tests also check the
 * counters, the saved name and the failure path that the camera screen updates.
 */
package com.veltedor.cameraui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.veltedor.cameraui.TestHost.messageText
import com.veltedor.cameraui.TestHost.press
import com.veltedor.cameraui.TestHost.camera
import com.veltedor.cameraui.TestHost.click
import com.veltedor.cameraui.TestHost.app
import com.veltedor.cameraui.TestHost.idle
import com.veltedor.cameraui.TestHost.idleUntil
import com.veltedor.cameraui.TestHost.launcherIntent
import com.veltedor.cameraui.core.SettingsController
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    private val settings get() = SettingsController.with(app)

    @Before
    fun setUp() = TestHost.startProcess()

    // the page size and the picture's extent, in points
    private fun pageAndPicture(document: XWPFDocument): List<Int> {
        // The page size is in twentieths of a point and extents are in EMU at 12700 per point. For
        // example, an extent of 6438900 EMU divides to 507 pt.
        val page = document.document.body.sectPr.pgSz
        // Only the first run of the first paragraph is read, so the picture must be the document's
        // first content.
        val extent = document.paragraphs.first().runs.first().embeddedPictures.first().ctPicture.spPr.xfrm.ext
        // Integer division truncates, so sizes are compared in whole points.
        return listOf(page.w.toString().toInt() / 20, page.h.toString().toInt() / 20, (extent.cx / 12700).toInt(), (extent.cy / 12700).toInt())
    }

    @Test
    fun shutterMakesADocxOfThePhotoAndSharesIt() {
        val activity = camera(1600, 1200).get()
        // With no settings changed, the shutter ends in a send intent that carries the document.
        click(activity, R.id.picture)

        val send = TestHost.sharedIntent()
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The package.file.provider authority shows the file was written to app storage and shared
        // through FileProvider.
        assertEquals("${app.packageName}.file.provider", uri.authority)
        val document = TestHost.docx(uri)
        assertEquals(1, document.allPictures.size)
        // A4 portrait; the picture scaled into the page inside its 44 pt margins, keeping its shape
        assertEquals(listOf(595, 842, 507, 380), pageAndPicture(document))
        // One document is counted, the saved name matches the shared file name without .docx, and
        // the rating preferences count one photo.
        assertEquals(1L, settings.pdfCounter())
        assertEquals(uri.lastPathSegment!!.removeSuffix(".docx"), settings.savedFileName())
        assertEquals(1, app.getSharedPreferences("prefs_rating", 0).getInt("pref_photo_taken", 0))
    }

    @Test
    fun orientationToggleMakesLandscapePagesAndSurvivesRecreation() {
        val controller = camera(300, 400)
        // Drawables are compared by constant state, so the check is about which resource is shown,
        // not about one Drawable object.
        fun icon() = controller.get().findViewById<ImageView>(R.id.ivOrientation).drawable.constantState
        assertEquals(app.getDrawable(R.drawable.ic_scan_to_pdf_icons_pp_01)!!.constantState, icon())
        click(controller.get(), R.id.ivOrientation)
        // The click swaps pp_01 for pp_04, and pp_04 is still shown after recreate, so the choice
        // survives recreation.
        assertEquals(app.getDrawable(R.drawable.ic_scan_to_pdf_icons_pp_04)!!.constantState, icon())

        controller.recreate()
        idle()
        assertEquals(app.getDrawable(R.drawable.ic_scan_to_pdf_icons_pp_04)!!.constantState, icon())
        click(controller.get(), R.id.picture)
        // A4 landscape; a picture smaller than the page keeps its size (300x400 px = 225x300 pt)
        assertEquals(listOf(842, 595, 225, 300), pageAndPicture(TestHost.sharedDocx()))
    }

    // auto-share off: the progress panel turns to its Open and Share buttons
    private fun shootWithoutAutoShare(): NewCameraActivity {
        // Auto-share is turned off before the camera starts, so the shutter stops at the buttons
        // row instead of sending.
        settings.writeAutoShare(false)
        val activity = camera().get()
        click(activity, R.id.picture)
        // Polls the looper until the Open and Share row is shown, because the panel gets ready
        // asynchronously.
        idleUntil { activity.findViewById<View>(R.id.buttonsLayout).isShown }
        return activity
    }

    @Test
    fun withoutAutoShareTheProgressPanelOffersOpenAndShare() {
        val activity = shootWithoutAutoShare()
        assertTrue(activity.findViewById<View>(R.id.progressBarPlaceholder).isShown)

        click(activity, R.id.openButton)
        val open = TestHost.nextStarted()
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Open sends ACTION_VIEW with the DOCX type and the document's Uri, and that document
        // still holds the one picture.
        assertEquals(TestHost.DOCX, open.type)
        assertEquals(1, TestHost.docx(open.data!!).allPictures.size)

        click(activity, R.id.shareButton)
        assertEquals(1, TestHost.sharedDocx().allPictures.size)
        // Sharing from the panel hides the panel afterwards.
        assertTrue(!activity.findViewById<View>(R.id.progressBarPlaceholder).isShown)
    }

    @Test
    fun aCameraThatFailsGivesTheToastSharesNothingAndBackClosesThePanel() {
        // The activity is built directly rather than through camera(), and the shutter ends in the
        // not-a-recognized-image toast. Both auto-share values must fail the same way.
        settings.saveCameraSize(300)
        TestHost.allowCamera()
        for (autoShare in listOf(true, false)) {
            settings.writeAutoShare(autoShare)
            // The toast record is reset each round, so the wait and the assertion see only this
            // round's toast.
            ShadowToast.reset()
            val activity = Robolectric.buildActivity(NewCameraActivity::class.java, launcherIntent()).setup().get()
            idle()
            click(activity, R.id.picture)
            idleUntil { ShadowToast.getTextOfLatestToast() != null }

            assertEquals(app.getString(R.string.error_is_not_a_recognized_imageformat), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(app).nextStartedActivity)
            assertTrue(activity.findViewById<View>(R.id.progressBarPlaceholder).isShown)
            assertFalse(activity.findViewById<View>(R.id.buttonsLayout).isShown) // no Open / Share for a document that is not there
            // The first back press only closes the panel without finishing the activity; the
            // second back press finishes it.
            activity.onBackPressed()
            assertFalse(activity.findViewById<View>(R.id.progressBarPlaceholder).isShown || activity.isFinishing)
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun openingWithNoReaderOffersToInstallOneOrToShareInstead() {
        val activity = shootWithoutAutoShare()
        // With activity checking on, starting a viewer that nothing handles fails, and the app
        // answers with the no-reader dialog. Checking is switched off again before the dialog's
        // buttons start activities.
        shadowOf(app).checkActivities(true)
        click(activity, R.id.openButton)
        shadowOf(app).checkActivities(false)

        val dialog = TestHost.dialog()
        assertEquals(app.getString(R.string.error__no_app_reader_installed__message), dialog.messageText())
        // On the same dialog, positive opens the reader's store page and negative falls back to
        // sharing the document.
        dialog.press(WhichButton.POSITIVE)
        val install = TestHost.nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(app.getString(R.string.url__play__app_reader), install.dataString)
        dialog.press(WhichButton.NEGATIVE)
        assertEquals(1, TestHost.sharedDocx().allPictures.size)
    }

    @Test
    fun editedNamesRenameTheFileBeforeSharingAndAnEmptyNameKeepsTheDefault() {
        // With name editing on, every shutter press stops at a dialog. Its field is prefilled with
        // a Photo to DOCX_ name and its suffix shows .docx.
        settings.writeEditFileNameBeforeSaving(true)
        val activity = camera(400, 300).get()
        fun renameTo(newName: String): Uri {
            click(activity, R.id.picture)
            // Polls until the name dialog is showing.
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = TestHost.dialog()
            val name = dialog.getCustomView().findViewById<EditText>(R.id.name)
            assertEquals(".docx", dialog.getCustomView().findViewById<TextView>(R.id.extension).text)
            assertTrue(name.text.startsWith("Photo to DOCX_"))
            val defaultName = name.text.toString()
            name.setText(newName)
            dialog.press(WhichButton.POSITIVE)
            val uri = TestHost.sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // An empty name falls back to the prefilled default, so the file is named
            // defaultName.docx.
            assertEquals("${newName.ifEmpty { defaultName }}.docx", uri.lastPathSegment)
            assertEquals(1, TestHost.docx(uri).allPictures.size)
            return uri
        }
        renameTo("Invoice 7")
        // Only Invoice 7.docx remains among the docx files, so the default-named file was renamed
        // rather than copied.
        assertEquals(listOf("Invoice 7.docx"), app.getExternalFilesDir(null)!!.list()!!.filter { it.endsWith(".docx") })
        // Resets the dialog record so the second round waits for its own dialog instead of the
        // closed first one.
        ShadowDialog.reset()
        renameTo("")
    }

    @Test
    fun optimizeStoresThePictureAtTheLowerJpegQuality() {
        // The same activity shoots twice, first plain and then with optimization on, so only that
        // setting differs between the two pictures.
        val activity = camera(800, 600).get()
        click(activity, R.id.picture)
        val plain = TestHost.sharedDocx().allPictures.single().data
        settings.writeOptimizeImageBeforeSaving(true)
        click(activity, R.id.picture)
        val optimized = TestHost.sharedDocx().allPictures.single().data

        // The optimized JPEG is smaller yet decodes to the same 800x600 pixels, so optimization
        // changes compression and not dimensions.
        assertTrue(optimized.size < plain.size)
        fun pixels(jpeg: ByteArray) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height }
        assertEquals(800 to 600, pixels(plain))
        assertEquals(pixels(plain), pixels(optimized))
    }
}
