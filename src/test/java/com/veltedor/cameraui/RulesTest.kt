/*
 * Robolectric tests of the rules behind the rate notification, the in-app rate dialog and free or
 * paying status. Each case writes a base set of keys, changes one, and asks SettingsController or
 * PaymentsUtils for its decision. That way each assertion shows the effect of a single key.
 */
package com.veltedor.cameraui

import android.content.SharedPreferences
import com.veltedor.cameraui.TestHost.app
import com.veltedor.cameraui.TestHost.idleUntil
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.SettingsController
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val settings get() = SettingsController.with(app)
    /**
     * Taken once when the test instance is made; every stored time is an offset from it.
     */
    private val now = System.currentTimeMillis()
    private val day = TimeUnit.DAYS.toMillis(1)

    // the settings as stored, from a base state changed by edit
    private fun stored(base: SharedPreferences.Editor.() -> Unit, edit: SharedPreferences.Editor.() -> Unit) {
        // Clears the whole file, applies base then edit, and commits synchronously so the next
        // read sees the values.
        app.getSharedPreferences("photo2pdf_prefs", 0).edit().clear().apply(base).apply(edit).commit()
    }

    @Test
    fun theRateNotificationNeedsADayOfUseThreeDocumentsOneOfThemThisSessionAndNoAnswer() {
        fun need(edit: SharedPreferences.Editor.() -> Unit = {}): Boolean {
            stored({
                // Base case: first used two days ago, three documents, and the last document made
                // after the session's current time.
                putLong("key_first_time", now - 2 * day).putLong("key_pdf_counter", 3)
                putLong("key_current_time", now - 1000).putLong("key_pdf_last_time", now)
            }, edit)
            return settings.isNeedToShowNotification()
        }
        assertTrue(need())
        // Each following case changes one key. First use today, only two documents, or a last
        // document from before the session start each block the notification.
        assertFalse(need { putLong("key_first_time", now) })
        assertFalse(need { putLong("key_pdf_counter", 2) })
        assertFalse(need { putLong("key_pdf_last_time", now - 2000) })
        // A notification shown one day ago blocks another, one shown three days ago does not. The
        // don't-show flag or an in-app dialog already shown also block it.
        assertFalse(need { putLong("key_notification_show_time", now - day) })
        assertTrue(need { putLong("key_notification_show_time", now - 3 * day) })
        assertFalse(need { putBoolean("key_dont_show_notification", true) })
        assertFalse(need { putBoolean("key_in_app_dialog_was_appeared", true) })
    }

    @Test
    fun theInAppDialogShowsUntilGooglePlayIsVisitedOrToALongTimeUserOfOneVersion() {
        fun need(edit: SharedPreferences.Editor.() -> Unit = {}): Boolean {
            // Base case: version 1.0, first seen six days ago, with six documents.
            stored({ putString("key_first_version", "1.0").putLong("key_first_time", now - 6 * day).putLong("key_pdf_counter", 6) }, edit)
            return settings.isNeedToShowInAppDialog()
        }
        assertTrue(need())
        // Five documents, five days, a different current version or a dialog already shown each
        // turn the dialog off.
        assertFalse(need { putLong("key_pdf_counter", 5) })
        assertFalse(need { putLong("key_first_time", now - 5 * day) })
        assertFalse(need { putString("key_current_version", "1.1") })
        assertFalse(need { putBoolean("key_rate2_dialog_appeared", true) })
        // With Google Play explicitly not visited, the dialog is needed even with zero documents.
        // Once Play is visited, zero documents gives false.
        assertTrue(need { putBoolean("key_google_play_visited", false).putLong("key_pdf_counter", 0) })
        assertFalse(need { putBoolean("key_google_play_visited", true).putLong("key_pdf_counter", 0) })
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun withPlayServicesOnlyOldUsersAreFreeAndWhatWasBoughtButIsNotOwnedTurnsOff() {
        val payments = PaymentsUtils.instance(app)
        // After update, a fresh user is not free and needs to buy.
        settings.update()
        assertFalse(payments.isFreeUser())
        assertTrue(payments.isNeedToBuy())

        // The user is marked bought without owning a purchase. The availability check finds
        // nothing owned and turns both premium settings off.
        settings.writeWasBought()
        settings.writeEditFileNameBeforeSaving(true)
        settings.writeOptimizeImageBeforeSaving(true)
        var checked = false
        payments.checkAvailableSettings { checked = true }
        idleUntil { checked }
        assertFalse(settings.editFilenameBeforeSaving() || settings.optimizeImageBeforeSaving())

        // A first version of 0.9 makes the user free and removes the need to buy.
        stored({ putString("key_first_version", "0.9") }, {})
        assertTrue(payments.isFreeUser())
        assertFalse(payments.isNeedToBuy())
    }
}
