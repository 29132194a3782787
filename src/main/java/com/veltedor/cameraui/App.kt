package com.veltedor.cameraui

import android.app.Application
import android.content.Context
import com.veltedor.cameraui.core.BannerController
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RateNotificationManager
import com.veltedor.cameraui.core.RemoteConfigController

class App : Application() {

    companion object {
        lateinit var app: App

        fun app(context: Context): App = context.applicationContext as App
    }

    val packageNameFromRes: String by lazy { getString(R.string.package_name) }

    private val rateManager by lazy { RateNotificationManager(this) }
    private val billingController by lazy { BillingController(this) }
    private val remoteConfigController by lazy { RemoteConfigController(this) }
    private val configController by lazy { ConfigController(this) }
    private val bannerController by lazy { BannerController(this) }
    private val paymentsUtils by lazy { PaymentsUtils(this) }

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    fun rateManager() = rateManager
    fun billingController() = billingController
    fun remoteConfigController() = remoteConfigController
    fun configController() = configController
    fun bannerController() = bannerController
    fun paymentsUtils() = paymentsUtils
}
