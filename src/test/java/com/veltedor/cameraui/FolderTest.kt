/*
 * Robolectric tests of saving into a user-picked folder. The settings screen's save-to switch
 * launches the system tree picker, and a DOCX is written, renamed and shared inside that folder
 * through the folder's provider. The Open button picks the newest file saved under the stored
 * name. Each test starts from TestHost.startProcess and drives the activities with clicks and
 * simulated activity results.
 */
package com.veltedor.cameraui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.veltedor.cameraui.TestHost.camera
import com.veltedor.cameraui.TestHost.click
import com.veltedor.cameraui.TestHost.settingsFromCamera
import com.veltedor.cameraui.TestHost.app
import com.veltedor.cameraui.TestHost.idle
import com.veltedor.cameraui.TestHost.idleUntil
import com.veltedor.cameraui.TestHost.press
import com.veltedor.cameraui.core.SettingsController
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
import java.io.File
import android.widget.EditText

@RunWith(RobolectricTestRunner::class)
class FolderTest {
    /**
     * This is a getter, so each use calls SettingsController.with(app) afresh after setUp has
     * started the process.
     */
    private val settings get() = SettingsController.with(app)
    /**
     * This cache directory is handed to TestDocuments.install, and the tests list the files
     * written there directly.
     */
    private val storage get() = File(app.cacheDir, "storage")

    @Before
    fun setUp() = TestHost.startProcess()

    // the system folder picker: the user picks a folder (a tree Uri) or cancels (null)
    private fun pickFolder(activity: SettingsActivity, tree: Uri?) {
        // Takes the activity that was last started for a result and checks that it is the tree
        // picker before answering it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // A pick comes back as RESULT_OK with the tree Uri as intent data; a cancel comes back as
        // RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(picker.intent, if (tree != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, tree?.let { Intent().setData(it) })
        // Runs the looper so the activity handles the result before the assertions.
        idle()
    }

    @Test
    fun theSaveToSwitchPicksAFolderAndCancellingTurnsAutoSaveOff() {
        val tree = TestDocuments.install(storage, "Scans")
        val activity = settingsFromCamera()
        // Before any folder is picked, the summary shows app storage and the Change button is
        // hidden.
        assertEquals(app.getString(R.string.opt__save_to_folder__internal_app_storage), activity.findViewById<TextView>(R.id.textView3).text)
        assertFalse(activity.findViewById<View>(R.id.changeButton).isShown)

        activity.findViewById<View>(R.id.switchSaveTo).performClick()
        pickFolder(activity, tree)
        // Picking a folder stores the raw tree Uri, turns auto-save on, shows the folder's name
        // and keeps a persisted write permission on the tree.
        assertEquals(tree.toString(), settings.rawSelectedUri())
        assertTrue(settings.autoSave())
        assertEquals("Scans", activity.findViewById<TextView>(R.id.textView3).text)
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })

        activity.findViewById<View>(R.id.changeButton).performClick()
        // Cancelling the picker opened from Change switches auto-save off and hides Change again.
        pickFolder(activity, null)
        assertFalse(settings.autoSave())
        assertFalse(activity.findViewById<View>(R.id.changeButton).isShown)
    }

    @Test
    fun documentsAreWrittenRenamedAndSharedInTheChosenFolder() {
        val tree = TestDocuments.install(storage, "Scans")
        // The folder, auto-save and name editing are all set before the camera starts, so the
        // shutter leads to the name dialog.
        settings.writeSelectedUri(tree.toString())
        settings.writeAutoSave(true)
        settings.writeEditFileNameBeforeSaving(true)
        click(camera().get(), R.id.picture)
        idleUntil { TestHost.dialogOrNull() != null }
        TestHost.dialog().getCustomView().findViewById<EditText>(R.id.name).setText("Receipt")
        TestHost.dialog().press(WhichButton.POSITIVE)

        // The shared Uri has the tree's authority rather than the app's file provider, so the
        // document was shared from the folder.
        val uri = TestHost.sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(tree.authority, uri.authority)
        // Only Receipt.docx is in the folder and no docx is left in external files, so the rename
        // happened in place inside the tree.
        assertEquals(listOf("Receipt.docx"), File(storage, "Scans").list()!!.toList())
        assertEquals(1, TestHost.docx(uri).allPictures.size)
        assertTrue(app.getExternalFilesDir(null)!!.listFiles()!!.none { it.extension == "docx" })
    }

    @Test
    fun openOpensTheNewestDocumentOfTheSavedName() {
        val folder = app.getExternalFilesDir(null)!!
        val activity0 = settingsFromCamera()
        // With no saved name and no files, Open starts disabled.
        assertFalse(activity0.findViewById<View>(R.id.openButton).isEnabled)

        // The modification times make Report 2 the newest Report file. Other is newer still but
        // has a different name, so it must not be chosen.
        File(folder, "Report.docx").apply { writeText("old"); setLastModified(1_000_000) }
        File(folder, "Report 2.docx").apply { writeText("new"); setLastModified(2_000_000) }
        File(folder, "Other.docx").apply { writeText("other"); setLastModified(3_000_000) }
        settings.saveFileName("Report")
        // A fresh activity is built so it reads the name and files just written. Open is enabled
        // asynchronously, so the test polls for it.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.openButton).isEnabled }
        activity.findViewById<View>(R.id.openButton).performClick()

        val open = TestHost.nextStarted()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("Report 2.docx", open.data!!.lastPathSegment)
        assertEquals("new", app.contentResolver.openInputStream(open.data!!)!!.reader().readText())
        // Nothing else is started after the viewer.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
