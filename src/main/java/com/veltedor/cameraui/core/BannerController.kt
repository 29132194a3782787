/*
 * Maps a remote-config setting to the resources and analytics event names for an app promotion
 * banner. Callers get a controller through instance(), which asks the App application object for
 * it. When the controller is constructed, info reads the banner key once and picks the matching
 * BannerInfo. If the key matches none of the seven known values, info is null, so callers can show
 * no banner.
 */
package com.veltedor.cameraui.core

import android.content.Context

import com.veltedor.cameraui.App
import com.veltedor.cameraui.R

class BannerController(
    val context: Context
) {

    companion object {
        /**
         * These strings are compared exactly against the remote-config value, so "Habits" or
         * "photo2docx " with a trailing space yields no banner.
         */
        private const val HABITS = "habits"
        private const val WATERMARKER = "watermarker"
        private const val DAYTODO = "daytodo"
        private const val PHOTOONLOCKSCREEN = "photoonlockscreen"
        private const val PHOTO2DOCX_PRO = "photo2docx.pro"
        private const val PHOTO2PDF_PRO = "photo2pdf.pro"
        private const val PHOTO2DOCX = "photo2docx"

        /**
         * Casts applicationContext to App, which throws ClassCastException if the application
         * class is anything else.
         */
        fun instance(context: Context): BannerController =
            (context.applicationContext as App).bannerController()
    }

    /**
     * Although lazy, this is resolved during construction because the initializer of info reads
     * it, so the context must be usable then.
     */
    private val remoteConfig by lazy { RemoteConfigController.instance(context) }

    /**
     * Evaluated once in the constructor, so a later change to the remote-config value does not
     * affect this instance. For example, "photo2pdf.pro" selects the pdf pro icon, label, name and
     * store URL, with events "show__opt__banner_pdf_pro" and "click__opt__banner_pdf_pro".
     */
    val info: BannerInfo? =
        when (remoteConfig.settingsBannerApp()) {
            HABITS -> BannerInfo(
                icon = R.drawable.app_habits_icon,
                title = R.string.opt__app_banner__label__habits,
                name = R.string.opt__app_banner__app_name__habits,
                url = R.string.url__play__habits_from_banner,
                showEvent = "show__opt__banner_habits",
                clickEvent = "click__opt__banner_habits",
            )
            WATERMARKER -> BannerInfo(
                icon = R.drawable.app_watermarker_icon,
                title = R.string.opt__app_banner__label__watermarker,
                name = R.string.opt__app_banner__app_name__watermarker,
                url = R.string.url__play__watermarker_from_banner,
                showEvent = "show__opt__banner_watermarker",
                clickEvent = "click__opt__banner_watermarker",
            )
            DAYTODO -> BannerInfo(
                icon = R.drawable.app_daytodo_icon,
                title = R.string.opt__app_banner__label__daytodo,
                name = R.string.opt__app_banner__app_name__daytodo,
                url = R.string.url__play__daytodo_from_banner,
                showEvent = "show__opt__banner_daytodo",
                clickEvent = "click__opt__banner_daytodo",
            )
            PHOTOONLOCKSCREEN -> BannerInfo(
                icon = R.drawable.app_photoonlockscreen_icon,
                title = R.string.opt__app_banner__label__photoonlockscreen,
                name = R.string.opt__app_banner__app_name__photoonlockscreen,
                url = R.string.url__play__photoonlockscreen_from_banner,
                showEvent = "show__opt__banner_photoonlockscreen",
                clickEvent = "click__opt__banner_photoonlockscreen",
            )
            // Event names here use "docx_pro" rather than the config key, so event strings cannot
            // be derived from the key.
            PHOTO2DOCX_PRO -> BannerInfo(
                icon = R.drawable.app_docx_pro_icon,
                title = R.string.opt__app_banner__label__photo2docx_pro,
                name = R.string.opt__app_banner__app_name__photo2docx_pro,
                url = R.string.url__play__photo2doc_pro_from_banner,
                showEvent = "show__opt__banner_docx_pro",
                clickEvent = "click__opt__banner_docx_pro",
            )
            PHOTO2PDF_PRO -> BannerInfo(
                icon = R.drawable.app_pdf_pro_icon,
                title = R.string.opt__app_banner__label__photo2pdf_pro,
                name = R.string.opt__app_banner__app_name__photo2pdf_pro,
                url = R.string.url__play__pdf_pro_from_banner,
                showEvent = "show__opt__banner_pdf_pro",
                clickEvent = "click__opt__banner_pdf_pro",
            )
            PHOTO2DOCX -> BannerInfo(
                icon = R.drawable.app_docx_icon,
                title = R.string.opt__app_banner__label__photo2docx,
                name = R.string.opt__app_banner__app_name__photo2docx,
                url = R.string.url__play__photo2doc_from_banner,
                showEvent = "show__opt__banner_docx",
                clickEvent = "click__opt__banner_docx",
            )
            else -> null
        }

    /**
     * icon is a drawable resource id, and title, name and url are string resource ids for the
     * caller to resolve with a Context; showEvent and clickEvent are plain event names.
     */
    data class BannerInfo(
        val icon: Int,
        val title: Int,
        val name: Int,
        val url: Int,
        val showEvent: String,
        val clickEvent: String,
    )
}
