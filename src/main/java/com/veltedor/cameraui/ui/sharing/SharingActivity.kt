/*
 * Hosts the image-to-document sharing screen: the launching intent carries either one image URI or
 * an array of URI strings, and SharingPresenter does the work while this activity only relays. The
 * presenter drives the screen through the SharingView callbacks (init, logEvent,
 * shareFileAndFinish, openFile, toButtonsState). The progress fragment's open and share buttons
 * come back through this activity to the presenter. Sharing starts only after the payments
 * settings check finishes and read-storage permission is granted.
 */
package com.veltedor.cameraui.ui.sharing

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SharingUtils
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.SharingProgressFragment
import com.veltedor.cameraui.ui.SharingProgressFragmentListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import moxy.MvpAppCompatActivity
import moxy.presenter.InjectPresenter

class SharingActivity : MvpAppCompatActivity(), SharingView, SharingProgressFragmentListener {

    /**
     * Created on first use, so analytics is only set up once the presenter logs an event.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    private val paymentsUtils: PaymentsUtils by lazy { PaymentsUtils.instance(this) }

    @InjectPresenter
    lateinit var presenter: SharingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sharing_activity)

        SettingsController.with(this).update()
    }

    /**
     * Resets the progress fragment, then waits for the payments settings check callback before
     * asking for READ_EXTERNAL_STORAGE. If permission is granted, sharePdf runs; if it is denied,
     * the activity closes without sharing.
     */
    override fun init() {
        val progressBarFragment =
            supportFragmentManager.findFragmentById(R.id.progressBarFragment)
        // The null check skips the reset when the layout has no fragment with this id. The cast
        // throws if a fragment of another type holds that id.
        if (progressBarFragment != null) {
            (progressBarFragment as SharingProgressFragment).toInitialState()
        }

        paymentsUtils.checkAvailableSettings {
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        sharePdf()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        finish()
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken
                    ) {
                        // Continuing the request lets the system permission dialog appear instead
                        // of leaving the request stuck at the rationale step.
                        token.continuePermissionRequest()
                    }
                }).check()
        }
    }

    private fun sharePdf() {
        // The `!!` throws if the intent has no extras. A single EXTRA_STREAM URI wins over
        // EXTRA_URIS. If neither is present, nothing is shared and the activity stays open.
        val uri = intent.extras!!.get(Intent.EXTRA_STREAM) as Uri?
        val uris = intent.extras!!.getStringArray(EXTRA_URIS)
        // Orientation defaults to portrait and the from-app flag defaults to false. Only the
        // single-image path passes the from-app flag on to the presenter.
        val isPortrait = intent.extras!!.getBoolean(EXTRA_DOCUMENT_ORIENTATION_PORTRAIT, true)
        val isFromApp = intent.extras!!.getBoolean(EXTRA_FROM_APP, false)
        when {
            uri != null -> {
                presenter.shareOneImage(uri, isPortrait, isFromApp)
            }
            uris != null -> {
                presenter.shareMultipleImages(uris, isPortrait)
            }
        }
    }

    override fun logEvent(event: String, args: Bundle?) {
        firebaseAnalytics.logEvent(event, args)
    }

    override fun shareFileAndFinish(outputFile: OutputFile) {
        // finish is passed as a callback, so the activity closes only when SharingUtils calls it.
        SharingUtils.shareFile(outputFile, this) { finish() }
    }

    /**
     * Called by the progress fragment's listener, this and shareButtonPressed only forward the
     * press to the presenter.
     */
    override fun openButtonPressed() {
        presenter.openButtonPressed()
    }

    override fun shareButtonPressed() {
        presenter.shareButtonPressed()
    }

    override fun openFile(outputFile: OutputFile) {
        SharingUtils.openDocument(outputFile, this)
    }

    /**
     * Same null check and cast as the reset in init, but it moves the fragment to its buttons
     * state.
     */
    override fun toButtonsState() {
        val progressBarFragment =
            supportFragmentManager.findFragmentById(R.id.progressBarFragment)
        if (progressBarFragment != null) {
            (progressBarFragment as SharingProgressFragment).toButtonsState()
        }
    }

    companion object {

        /**
         * Intent extra keys that callers must set and that sharePdf reads.
         */
        const val EXTRA_URIS = "extra_uris"
        const val EXTRA_DOCUMENT_ORIENTATION_PORTRAIT = "extra_document_orientation_portrait"
        const val EXTRA_FROM_APP = "extra_from_app"
    }
}
