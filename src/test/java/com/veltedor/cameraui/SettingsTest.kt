package com.veltedor.cameraui

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.switchmaterial.SwitchMaterial
import com.veltedor.cameraui.TestHost.app
import com.veltedor.cameraui.TestHost.camera
import com.veltedor.cameraui.TestHost.click
import com.veltedor.cameraui.TestHost.messageText
import com.veltedor.cameraui.TestHost.nextStarted
import com.veltedor.cameraui.TestHost.press
import com.veltedor.cameraui.TestHost.settingsFromCamera
import com.veltedor.cameraui.core.PaymentsUtils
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

// Google Play services installed and usable, as on a phone with the Play Store
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val settings get() = SettingsController.with(app)

    @Before
    fun setUp() = TestHost.startProcess()

    private fun Activity.switch(id: Int) = findViewById<SwitchMaterial>(id)

    /**
     * isShown is false when the view or any ancestor is not visible.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    @Test
    fun theSettingsScreenShowsAndWritesTheSettingsAndBackClosesIt() {
        // Auto-share is stored off first, so the screen must show the stored value and the click
        // must flip it on.
        settings.writeAutoShare(false)
        val activity = settingsFromCamera()
        // The summary shows app storage because no folder has been picked.
        assertEquals(app.getString(R.string.opt__save_to_folder__internal_app_storage), activity.findViewById<TextView>(R.id.textView3).text)
        assertFalse(activity.switch(R.id.switchSaveTo).isChecked)
        assertFalse(activity.switch(R.id.switchAutoShare).isChecked)
        assertTrue(activity.shown(R.id.switchOptimizeImage))

        click(activity, R.id.switchAutoShare)
        assertTrue(settings.autoShare())
        assertTrue(activity.switch(R.id.switchAutoShare).isChecked)
        // The back button finishes the screen.
        click(activity, R.id.backButton)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutPlayServicesTheUserIsFreeAndThePremiumSwitchesTurnOnAtOnce() {
        val activity = settingsFromCamera()
        // Without Play services the unlock button is hidden, and the premium switches turn on at
        // once without any dialog.
        assertFalse(activity.shown(R.id.unlockButton))

        click(activity, R.id.switchEditFileName)
        click(activity, R.id.switchOptimizeImage)
        assertTrue(settings.editFilenameBeforeSaving() && settings.optimizeImageBeforeSaving())
        assertTrue(activity.switch(R.id.switchEditFileName).isChecked && activity.switch(R.id.switchOptimizeImage).isChecked)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun withPlayServicesAPurchaseIsNeededAndTheStoreThatIsNotReadyBuysNothing() {
        val camera = camera().get()
        // With Play services the camera shows the unlock label, and clicking it does not make the
        // user bought.
        assertTrue(camera.shown(R.id.tvUnlockPro))
        click(camera, R.id.tvUnlockPro)
        assertFalse(PaymentsUtils.instance(app).isBought())

        click(camera, R.id.tvSettings)
        // The screen is built from the intent the camera started, so it opens as it would from the
        // camera.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, nextStarted()).setup().get()
        assertTrue(activity.shown(R.id.unlockButton) && activity.shown(R.id.premiumCaption))
        // A premium switch first shows the one-time payment offer. Accepting it reaches a store
        // that is not ready and shows the no-internet message.
        click(activity, R.id.switchEditFileName)
        val offer = TestHost.dialog()
        assertEquals(app.getString(R.string.opt__premium_features__one_time_payment__text), offer.messageText())
        offer.press(WhichButton.POSITIVE)

        assertEquals(app.getString(R.string.opt__save_to_folder__no_internet_text), TestHost.dialog().messageText())
        // After the failed purchase, both the setting and the switch stay off.
        assertFalse(settings.editFilenameBeforeSaving())
        assertFalse(activity.switch(R.id.switchEditFileName).isChecked)
    }

    @Test
    fun theLinksAndTheBannerOpenTheirPages() {
        val activity = settingsFromCamera()
        fun opens(id: Int, url: Int) {
            click(activity, id)
            assertEquals(app.getString(url), nextStarted().dataString)
        }
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        assertEquals(app.getString(R.string.copyright, year), activity.findViewById<TextView>(R.id.googlePlayLink).text)
        opens(R.id.googlePlayLink, R.string.url__fsa_play_apps)
        // remote config names the habits app: its banner shows, and the Facebook link gives way to it
        assertTrue(activity.shown(R.id.appBanner))
        assertEquals("Habits", activity.findViewById<TextView>(R.id.tvAppName).text)
        assertEquals(app.getString(R.string.opt__app_banner__label__habits), activity.findViewById<TextView>(R.id.tvTitle).text)
        opens(R.id.btInstall, R.string.url__play__habits_from_banner)
        // The Facebook link is hidden while the banner shows, yet a click on it still starts its
        // page.
        assertFalse(activity.shown(R.id.facebookLink))
        opens(R.id.facebookLink, R.string.url__fsa_facebook)
    }
}
