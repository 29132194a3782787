/*
 * Wraps Firebase Remote Config to decide which paid features, payment modes and banners the UI
 * shows. The config instance is built lazily on first read, with a one-second minimum fetch
 * interval and XML defaults, so getters give defaults until fetchAndActivate completes. Payment
 * checks join the payment method with the local in-app flag, and banner checks join remote 0/1
 * flags.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class RemoteConfigController(val context: Context) {

    private val appServices by lazy { AppServicesController.instance(context) }

    private val remoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().also { remoteConfig ->
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1L)
                .build()
            remoteConfig.setConfigSettingsAsync(configSettings)
            remoteConfig.setDefaultsAsync(R.xml.remote_config_default)
        }
    }

    private val localConfig by lazy { ConfigController.instance(context) }

    fun mainScreenButtonUnlockPro(): String =
        remoteConfig.getString("main_screen_button_unlock_pro")

    fun fetchAndActivate(): Task<Boolean> = remoteConfig.fetchAndActivate()

    /**
     * With premiumFeaturesPaymentMethod fixed to one-time, this and paymentSubscrOneTime evaluate
     * false, and paymentOneTime reduces to enabledInApp.
     */
    fun paymentSubscription() = (premiumFeaturesPaymentMethod() == PAYMENT_SUBSCRIPTIONS
            || premiumFeaturesPaymentMethod() == PAYMENT_SUBSCR_ONE_TIME) && localConfig.enabledInApp()

    fun paymentSubscrOneTime() =
        premiumFeaturesPaymentMethod() == PAYMENT_SUBSCR_ONE_TIME && localConfig.enabledInApp()

    fun paymentOneTime() =
        premiumFeaturesPaymentMethod() == PAYMENT_ONE_TIME && localConfig.enabledInApp()

    fun newPaymentAvailable() = paymentSubscription() || paymentOneTime()

    /**
     * The remote string must be exactly "1"; values like "true" or " 1" leave the button hidden.
     */
    fun unlockProAvailable() =
        newPaymentAvailable() && mainScreenButtonUnlockPro() == "1" && localConfig.enabledInApp()

    /**
     * Each banner flag counts as on only when the remote long is exactly 1.
     */
    private fun remoteBannerFollowUsOnFacebook() =
        remoteConfig.getLong("banner_follow_us_on_facebook") == 1L

    private fun remoteBannerPhotoToPdfPro(): Boolean =
        remoteConfig.getLong("banner_photo_to_pdf_pro") == 1L

    private fun remoteBannerPhotoToDoc(): Boolean =
        remoteConfig.getLong("banner_photo_to_doc") == 1L

    fun bannerFollowUsOnFacebook(): Boolean =
        remoteBannerFollowUsOnFacebook() && settingsBannerApp().isEmpty()

    /**
     * The doc banner wins: with both flags at 1, only bannerPhotoToDoc is true.
     */
    fun bannerPhotoToPdfPro(): Boolean = remoteBannerPhotoToPdfPro() && !remoteBannerPhotoToDoc()

    fun bannerPhotoToDoc(): Boolean = remoteBannerPhotoToDoc()

    fun paidMultiPageMaxPages(): Int =
        remoteConfig.getLong("paid_multipage_max_pages").toInt()

    fun settingsBannerApp(): String = remoteConfig.getString("settings_banner_app")

    fun premiumFeaturesPaymentMethod(): String = PAYMENT_ONE_TIME

    companion object {
        const val PAYMENT_SUBSCRIPTIONS: String = "subscription"
        const val PAYMENT_SUBSCR_ONE_TIME: String = "subscr-one-time"
        const val PAYMENT_ONE_TIME: String = "one-time"

        /**
         * The application context must be App, or the cast throws.
         */
        fun instance(context: Context) = (context.applicationContext
                as App).remoteConfigController()

    }
}
