/*
 * Robolectric tests of the rating flow. They cover the in-app rate dialog shown when the camera
 * starts, and the rate notification scheduled when the camera stops along with the dialogs it
 * leads to. They also cover the store and feedback answers and the flags those answers set. Tests
 * seed photo2pdf_prefs directly to set a user's age and document count, and feed the
 * notification's pending intents back into the camera.
 */
package com.veltedor.cameraui

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.input.getInputField
import com.veltedor.cameraui.TestHost.app
import com.veltedor.cameraui.TestHost.camera
import com.veltedor.cameraui.TestHost.click
import com.veltedor.cameraui.TestHost.dialog
import com.veltedor.cameraui.TestHost.idleUntil
import com.veltedor.cameraui.TestHost.messageText
import com.veltedor.cameraui.TestHost.press
import com.veltedor.cameraui.core.SettingsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RateTest {
    private val settings get() = SettingsController.with(app)
    /**
     * The raw preference file that the tests seed with history keys.
     */
    private val prefs get() = app.getSharedPreferences("photo2pdf_prefs", 0)
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    @Before
    fun setUp() = TestHost.startProcess()

    @Test
    fun theInAppRateDialogShowsWhileGooglePlayWasNotVisited() {
        // With Google Play not visited, starting the camera alone shows the second rate dialog and
        // records that it appeared. Positive dismisses it.
        settings.writeGooglePlayVisited(false)
        camera()
        val dialog = dialog()
        assertEquals(app.getString(R.string.rate_dialog_2__question), dialog.messageText())
        assertTrue(settings.readRate2DialogAppeared())
        dialog.press(WhichButton.POSITIVE)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun onStopTheRateNotificationIsScheduledAndItOpensTheRateDialogs() {
        // a user of two days with two documents, who makes a third in this session
        prefs.edit().putString("key_first_version", "1.0").putLong("key_first_time", System.currentTimeMillis() - 2 * day)
            .putLong("key_pdf_counter", 2).apply()
        // The document made here is the third and is made in this session, which the notification
        // rules require together with two days of use.
        val controller = camera()
        click(controller.get(), R.id.picture)
        TestHost.sharedIntent()
        // Pausing and stopping the camera schedules the notification job.
        controller.pause().stop()

        val jobs = app.getSystemService(JobScheduler::class.java)
        idleUntil { jobs.allPendingJobs.isNotEmpty() }
        // The job waits about three minutes, 180,000 ms, with a 1000 ms tolerance.
        assertEquals(TimeUnit.MINUTES.toMillis(3).toDouble(), jobs.allPendingJobs.single().minLatencyMillis.toDouble(), 1000.0)

        App.app(app).rateManager().showNotification() // what the worker does once its delay is over
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.rate_dialog__page_1__question), notification.extras.getString(Notification.EXTRA_TITLE))
        // The content intent comes first, then the two actions in order. Each is compared by its
        // saved Intent's URI form against the camera's three dialog intents.
        val intents = listOf(notification.contentIntent) + notification.actions.map { it.actionIntent }
        assertEquals(
            listOf(NewCameraActivity.commonDialogIntent(app), NewCameraActivity.positiveDialogIntent(app), NewCameraActivity.negativeDialogIntent(app)).map { it.toUri(0) },
            intents.map { shadowOf(it).savedIntent.toUri(0) }
        )
        // immutable, and the delete intent's receiver not exported, as Android 12 and 14 require
        assertTrue((intents + notification.deleteIntent).all { shadowOf(it).isImmutable })
        // The cancel receiver is found by its action name, and its flags must include
        // RECEIVER_NOT_EXPORTED.
        val cancel = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction("${app.packageName}.RateNotificationManager.CANCEL_ACTION") }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, cancel.flags and Context.RECEIVER_NOT_EXPORTED)

        // the common dialog from the notification; starting the camera again cancels the pending work
        camera(intent = shadowOf(notification.contentIntent).savedIntent)
        assertEquals(app.getString(R.string.rate_dialog__page_1__question), dialog().messageText())
        // Polls the looper until the pending job is gone.
        idleUntil { jobs.allPendingJobs.isEmpty() }
        assertTrue(jobs.allPendingJobs.isEmpty())
        // Negative on the first page leads to the unhappy second page.
        dialog().press(WhichButton.NEGATIVE)
        assertEquals(app.getString(R.string.rate_dialog__page_2_unhappy__question), dialog().messageText())
    }

    @Test
    fun theGooglePlayDialogOpensTheStoreAndTheFeedbackDialogThanks() {
        // The positive dialog intent opens the happy second page. Its positive button opens the
        // store, turns the notification off and marks Play as visited.
        camera(intent = NewCameraActivity.positiveDialogIntent(app))
        assertEquals(app.getString(R.string.rate_dialog__page_2_happy__question), dialog().messageText())
        dialog().press(WhichButton.POSITIVE)
        val store = TestHost.nextStarted()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
        assertTrue(settings.dontShowNotification())
        assertEquals(true, settings.isGooglePlayVisited())

        // Clearing the preferences makes the feedback path start with no flags set, so the flags
        // checked afterwards come from that path alone.
        prefs.edit().clear().apply()
        camera(intent = NewCameraActivity.negativeDialogIntent(app))
        val feedback = dialog()
        feedback.getInputField().setText("More page sizes, please")
        // Sending feedback thanks the user with a toast and sets the same two flags as visiting
        // the store.
        feedback.press(WhichButton.POSITIVE)
        assertEquals(app.getString(R.string.rate_dialog__page_2_unhappy__toast_thankyou), ShadowToast.getTextOfLatestToast())
        assertTrue(settings.dontShowNotification())
        assertEquals(true, settings.isGooglePlayVisited())
    }
}
