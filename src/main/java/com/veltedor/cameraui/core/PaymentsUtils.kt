/*
 * Decides a user's premium status from stored settings, Play services availability, a remote
 * config switch and billing purchase state. Startup code calls checkAvailableSettings, which waits
 * for billing to be ready before reading purchases. It then turns off premium-only save options
 * for users who lost access and logs the resulting mode to Firebase Analytics.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.veltedor.cameraui.App
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.system.exitProcess

class PaymentsUtils(val context: Context) {

    companion object {
        private const val PLAY_DETAILS_PATH = ".com/store/apps/details?id="

        fun instance(context: Context) : PaymentsUtils = App.app(context).paymentsUtils()
    }

    private val settings: SettingsController by lazy { SettingsController.with(context) }
    private val remoteConfig: RemoteConfigController by lazy { RemoteConfigController.instance(context) }
    private val billing: BillingController by lazy { BillingController.instance(context) }
    private val appServices: AppServicesController by lazy { AppServicesController.instance(context) }

    fun isNeedToBuy(): Boolean = !isFreeUser() &&
            !billing.featurePack1IsPurchased() &&
            !billing.unlockPurchased() &&
            !billing.salePurchased() &&
            !billing.currentSubscriptionSubscribedAndActive()

    /**
     * True if any one of three holds: the settings mark an old user, Play services are missing, or
     * remote config disables the new payment flow. Such users never need to buy.
     */
    fun isFreeUser(): Boolean = settings.oldUser() || !appServices.isGmsAvailable() || !remoteConfig.newPaymentAvailable()

    fun isBought(): Boolean = billing.featurePack1IsPurchased() ||
                                    billing.salePurchased() ||
                                    billing.unlockPurchased() ||
                                    billing.currentSubscriptionSubscribedAndActive()

    fun checkAvailableSettings(after: () -> Unit = {}) {
        val packageName = context.packageName
        val app = App.app(context)
        val isApprovedApp = app.packageNameFromRes == packageName

        if (isApprovedApp) {
            billing.onBillingReady {
                // A user who must buy now but is stored as having bought has lost access, so the
                // three premium save options are switched off.
                if (isNeedToBuy() && settings.wasBought()) {
                    settings.writeAutoSave(false)
                    settings.writeEditFileNameBeforeSaving(false)
                    settings.writeOptimizeImageBeforeSaving(false)
                }

                val analytics = FirebaseAnalytics.getInstance(context)
                val params = Bundle()

                // Branches are checked in order, so a free user logs free_app even with a
                // purchase. Otherwise the mode splits on whether any of the four purchases is
                // active.
                val mode = when {
                    isFreeUser() -> "free_app"
                    isBought() -> "freemium_app__paid_user"
                    !isBought() -> "freemium_app__free_user"
                    else -> "(other)"
                }

                params.putString("mode", mode)
                analytics.logEvent("premium_mode", params)

                after()
            }
        } else {
            // When the running package name differs from the one in resources, the Play Store page
            // of the expected package opens in a new task and the process exits, so after is never
            // called.
            val url = "https://play.google.com/store/apps/details?id=" + app.packageNameFromRes
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(i)
            exitProcess(0)
        }
    }
}
