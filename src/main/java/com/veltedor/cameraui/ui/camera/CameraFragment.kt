/*
 * Runs the camera screen: it gets the camera permission, sizes the preview, takes photos for the
 * presenter, sends gallery picks to SharingActivity and shows rating dialogs. The presenter starts
 * things through init(), which either asks for the camera permission or calls initView; initView
 * picks a preview size and hands it to initLayout, which wires every button. initCameraAndStart
 * builds and starts a Fotoapparat, then reads the preview resolution, saves a size and runs
 * initView again with it. documentOrientationPortrait survives recreation through the saved
 * bundle. lockDialog stops the repeated initLayout calls from opening rating dialogs more than
 * once.
 */
package com.veltedor.cameraui.ui.camera

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.view.isVisible

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerMode
import com.esafirm.imagepicker.features.enableLog
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.model.Image
import com.veltedor.cameraui.App
import com.veltedor.cameraui.NewCameraActivity
import com.veltedor.cameraui.R
import com.veltedor.cameraui.SettingsActivity
import com.veltedor.cameraui.SharingUtils
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RateNotificationManager
import com.veltedor.cameraui.core.RemoteConfigController
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.invisible
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.show
import com.veltedor.cameraui.ex.showOrInvisible
import com.veltedor.cameraui.ex.toUri
import com.veltedor.cameraui.ex.visible
import com.veltedor.cameraui.ui.BackButtonListener
import com.veltedor.cameraui.ui.SharingProgressFragment
import com.veltedor.cameraui.ui.SharingProgressFragmentListener
import com.veltedor.cameraui.ui.sharing.SharingActivity
import com.google.android.material.button.MaterialButton
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.loggers
import io.fotoapparat.log.logcat
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.back
import io.fotoapparat.view.FocusView
import io.fotoapparat.view.CameraView as FotoapparatView

import moxy.MvpAppCompatFragment
import moxy.presenter.InjectPresenter

class CameraFragment : MvpAppCompatFragment(), CameraView, BackButtonListener, SharingProgressFragmentListener {

    companion object {
        /**
         * Bundle key for documentOrientationPortrait, written in onSaveInstanceState and read back
         * in onCreateView.
         */
        private const val KEY_DOCUMENT_ORIENTATION = "state_document_orientation"

        private const val PREFS_RATING = "prefs_rating"
        /**
         * Counter of photos taken, stored in the PREFS_RATING preferences file and raised by one
         * in takePhoto.
         */
        private const val KEY_PHOTO_TAKEN = "pref_photo_taken"
        fun newInstance(): CameraFragment {
            return CameraFragment()
        }
    }

    @InjectPresenter
    lateinit var presenter: CameraPresenter

    private val firebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }

    private val prefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences(PREFS_RATING, MODE_PRIVATE)
    }

    /**
     * PermissionChecker can also report a denial by app-ops, so any result other than
     * PERMISSION_GRANTED counts as not granted here.
     */
    private fun granted(context: Context) = PermissionChecker.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    private fun granted() = granted(requireContext())

    /**
     * Needs the created view, because it binds to camera_view and focusView. onStop sets the field
     * to null, so each later initCameraAndStart builds a fresh instance.
     */
    private fun initPhoto() {
        fotoapparat = Fotoapparat(
            context = requireContext(),
            view = requireView().findViewById<FotoapparatView>(R.id.camera_view),
            scaleType = ScaleType.CenterInside,
            focusView = requireView().findViewById<FocusView>(R.id.focusView),
            lensPosition = back(),
            cameraErrorCallback = CameraErrorCallback,
            logger = loggers(logcat())
        )
    }

    /**
     * Null before the permission is granted and after onStop; takePhoto and fetchCameraSize do
     * nothing while it is null.
     */
    private var fotoapparat: Fotoapparat? = null

    /**
     * True means portrait document output. The orientation button flips it, and it goes to the
     * presenter and to every SharingActivity intent.
     */
    private var documentOrientationPortrait: Boolean = true

    private val rateNotificationManager: RateNotificationManager by lazy {
        App.app(requireContext()).rateManager()
    }

    private val cameraActivity: NewCameraActivity by lazy {
        requireActivity() as NewCameraActivity
    }

    private val isNeedToShowDialog: Boolean by lazy {
        // A dialogMode of -1 from the activity means no rating dialog was asked for.
        cameraActivity.dialogMode != -1
    }

    private val dialogMode: Int by lazy {
        cameraActivity.dialogMode
    }

    private val paymentsUtils: PaymentsUtils by lazy {
        PaymentsUtils.instance(requireContext())
    }

    private val billing: BillingController by lazy {
        BillingController.instance(requireContext())
    }

    private val remoteConfig: RemoteConfigController by lazy {
        RemoteConfigController.instance(requireContext())
    }

    /**
     * Several picked images go to handleImages as a URI array; exactly one goes to handleImage; an
     * empty list does nothing.
     */
    private val imagePickerLauncher = registerImagePicker { images ->
        when {
            images.isEmpty() -> {
            }
            images.size > 1 -> {
                handleImages(images)
            }
            else -> {
                handleImage(images.first())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Restored before inflation, so initOrientationButton later shows the icon for the saved
        // orientation.
        savedInstanceState?.let {
            restoreState(savedInstanceState)
        }
        return inflater.inflate(R.layout.fragment_new_camera, container, false)
    }

    private fun restoreState(state: Bundle) {
        if (state.containsKey(KEY_DOCUMENT_ORIENTATION)) {
            documentOrientationPortrait = state.getBoolean(KEY_DOCUMENT_ORIENTATION)
        }
    }

    /**
     * Can run several times: from init, from both permission results and from the fetchCameraSize
     * callback. Each run lays out and wires the screen again.
     */
    internal fun initView(view: View) {
        view.visible()
        val granted = granted(view.context)
        if (granted) {
            val savedSize = SettingsController.with(requireContext()).savedCameraSize()
            // With the permission granted but no saved size yet (-1), layout is skipped; once
            // fetchCameraSize saves a size, it calls initView again.
            if (savedSize != -1) initLayout(savedSize)
        } else {
            val savedSize = SettingsController.with(requireContext()).savedCameraSize()
            val metrics: DisplayMetrics = view.context.resources.displayMetrics
            // until the real camera size is known, the preview takes this share of the long screen side
            val cameraFillUp = 2.7 / 4
            // Example: a portrait screen 2000 px tall with no saved size gives (2000 *
            // 0.675).toInt() = 1350 px of preview height.
            val pixelsToFill = if (orientationPortrait()) metrics.heightPixels else metrics.widthPixels
            initLayout(if (savedSize == -1) (pixelsToFill * cameraFillUp).toInt() else savedSize)
        }
    }

    /**
     * Each call sets every click listener again, replacing the earlier ones, so repeated calls do
     * not stack handlers.
     */
    private fun initLayout(size: Int) {
        initOrientationLayout(size)
        initOrientationButton()
        initGalleryButton()
        initUnlockButton()
        requireView().findViewById<View>(R.id.picture).setOnClickListener {
            if (granted()) takePhoto()
            else requestCameraPermission()
        }
        requireView().findViewById<View>(R.id.tvSettings).setOnClickListener {
            settings()
        }
        initFocusView()
        // Can be reached on every layout pass; lockDialog inside showDialog keeps a dialog from
        // opening again.
        showDialog()
        setupPermissionLayout()
        // The preview and shutter layoutParams were changed directly, so a new measure and draw is
        // requested for them to take effect.
        requireView().invalidate()
        requireView().requestLayout()
    }

    private fun setupPermissionLayout() {
        requireView().findViewById<ConstraintLayout>(R.id.permission_placeholder).showOrInvisible(!granted())
        requireView().findViewById<MaterialButton>(R.id.tvGrantButton).setOnClickListener {
            requestCameraPermission()
        }
    }

    private fun requestCameraPermission() {
        // Both outcomes rebuild the layout so the placeholder matches the new permission state;
        // only a grant also starts the camera.
        Dexter.withActivity(requireActivity()).withPermission(Manifest.permission.CAMERA).withListener(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                initView(requireView())
                initCameraAndStart()
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                initView(requireView())
            }

            override fun onPermissionRationaleShouldBeShown(
                permission: PermissionRequest,
                token: PermissionToken
            ) {
                // Continuing lets the system permission prompt appear instead of a custom
                // rationale.
                token.continuePermissionRequest()
            }
        }).check()
    }

    /**
     * Does nothing without the camera permission, so resume() before a grant leaves the camera
     * off.
     */
    private fun initCameraAndStart() {
        if (granted()) {
            initPhoto()
            fotoapparat?.start()
            // The preview resolution is known only after start, so the layout is redone inside the
            // callback with the measured size.
            fetchCameraSize {
                initView(requireView())
            }
            // While the camera is running, pending rating notifications are cancelled; onStop
            // schedules one again.
            rateNotificationManager.cancelAll()
            SettingsController.with(requireContext()).update()
        }
    }

    /**
     * A dialog mode from the activity wins over the in-app rate check. Example: dialogMode 2002
     * opens showNegativeDialog. Any other mode sets lockDialog and returns without a dialog.
     */
    private fun showDialog() {
        val settingsController = SettingsController.with(requireContext())
        // Nothing here clears lockDialog after a mode dialog, so a mode dialog shows at most once
        // per fragment instance.
        if (isNeedToShowDialog && !lockDialog) {
            lockDialog = true
            rateNotificationManager.cancelNotification()
            when (dialogMode) {
                2001 -> {
                    showGooglePlayDialog()
                }
                2002 -> {
                    showNegativeDialog()
                }
                2003 -> {
                    showCommonDialog()
                }
                else -> return
            }
        } else if (settingsController.isNeedToShowInAppDialog() && !lockDialog) {
            showRateDialog()
        }
    }

    /**
     * Set while a rating dialog is open or already shown. Only showRateDialog's two buttons clear
     * it.
     */
    private var lockDialog: Boolean = false

    /**
     * The appearance is written before the dialog is shown, so it counts even if the user never
     * answers.
     */
    private fun showRateDialog() {
        firebaseAnalytics.logEvent("show__rate2_dialog")
        val controller = SettingsController.with(requireContext())
        lockDialog = true
        controller.writeRate2DialogAppeared()
        MaterialDialog(requireContext()).apply {
            cancelable(false)
            message(R.string.rate_dialog_2__question)
            positiveButton(R.string.rate_dialog_2__answer_yes) {
                firebaseAnalytics.logEvent("click__rate2__ok")
                lockDialog = false
                val manager = ReviewManagerFactory.create(it.context)
                // Asks Play for an in-app review. The flow launches, and the visit is recorded,
                // only if that request succeeds.
                manager.requestReviewFlow().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        controller.writeGooglePlayVisited(true)
                        val info = task.result
                        manager
                            .launchReviewFlow(requireActivity(), info)
                            .addOnCompleteListener {
                            }
                    }
                }
            }
            negativeButton(R.string.rate_dialog_2__answer_no) {
                firebaseAnalytics.logEvent("click__rate2__cancel")
                lockDialog = false
            }
        }.show()
    }

    /**
     * First page of the rating flow: a happy answer goes on to showGooglePlayDialog, an unhappy
     * one to showNegativeDialog.
     */
    private fun showCommonDialog() {
        firebaseAnalytics.logEvent("rate_page1_show")
        MaterialDialog(requireContext()).apply {
            cancelable(false)
            message(R.string.rate_dialog__page_1__question)
            positiveButton(R.string.rate_dialog__page_1__answer_happy) {
                firebaseAnalytics.logEvent("rate_page1_good_click")
                showGooglePlayDialog()
            }
            negativeButton(R.string.rate_dialog__page_1__answer_unhappy) {
                firebaseAnalytics.logEvent("rate_page1_bad_click")
                showNegativeDialog()
            }
        }.show()
    }

    /**
     * Both answers pass an outcome to SettingsController; accepting also opens the store page and
     * shows the thank-you toast.
     */
    private fun showGooglePlayDialog() {
        firebaseAnalytics.logEvent("rate_page2good_show")
        MaterialDialog(requireContext()).apply {
            cancelable(false)
            message(R.string.rate_dialog__page_2_happy__question)
            positiveButton(R.string.rate_dialog__page_2_happy__answer_yes) {
                firebaseAnalytics.logEvent("rate_page2good_gplay_click")
                googlePlay()
                toastMakeUsBetter()
                SettingsController.with(requireContext(), GooglePlayRateAccepted)
            }
            negativeButton(R.string.rate_dialog__page_2_happy__answer_no) {
                firebaseAnalytics.logEvent("rate_page2good_close_click")
                SettingsController.with(requireContext(), GooglePlayRateDeclined)
            }
        }.show()
    }

    /**
     * Feedback page with a text field; sending records FeedbackSent and closing records
     * FeedbackClosed.
     */
    private fun showNegativeDialog() {
        firebaseAnalytics.logEvent("rate_page2bad_show")
        MaterialDialog(requireContext()).apply {
            cancelable(false)
            message(R.string.rate_dialog__page_2_unhappy__question)
            // Logs the typed text to analytics and shows the thank-you toast.
            input { _, charSequence ->
                sendFeedBackToAnalytics(charSequence)
                toastMakeUsBetter()
            }
            positiveButton(R.string.rate_dialog__page_2_unhappy__answer_send) {
                SettingsController.with(requireContext(), FeedbackSent)
            }
            negativeButton(R.string.rate_dialog__page_2_unhappy__answer_close) {
                firebaseAnalytics.logEvent("rate_page2bad_close_click")
                SettingsController.with(requireContext(), FeedbackClosed)
            }
        }.show()
    }

    private fun toastMakeUsBetter() {
        Toast.makeText(
            requireContext(),
            R.string.rate_dialog__page_2_unhappy__toast_thankyou,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Sends the feedback as a string parameter named text on the rate_page2bad_send_click event.
     */
    private fun sendFeedBackToAnalytics(message: CharSequence) {
        val bundle = Bundle()
        bundle.putString("text", message.toString())
        firebaseAnalytics.logEvent("rate_page2bad_send_click", bundle)
    }

    private fun initFocusView() {
        requireView().findViewById<FocusView>(R.id.focusView).setFocalPointListener {
            firebaseAnalytics.logEvent("click_to_focus")
        }
    }

    /**
     * Opening the gallery first needs READ_EXTERNAL_STORAGE; that result goes to
     * GalleryPermissionListener, which is given this fragment.
     */
    private fun initGalleryButton() {
        requireView().findViewById<ImageView>(R.id.ivGallery).setOnClickListener {
            firebaseAnalytics.logEvent("click__button_gallery")
            Dexter.withActivity(requireActivity()).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE).withListener(
                GalleryPermissionListener(
                    this
                )
            ).check()
        }
    }

    /**
     * Visibility is decided only inside the payments callback, after available settings are
     * checked.
     */
    private fun initUnlockButton() {
        paymentsUtils.checkAvailableSettings {
            val show = remoteConfig.unlockProAvailable() && paymentsUtils.isNeedToBuy()
            // Logs the show event only when the button goes from hidden to shown, so repeated
            // layout passes do not log it again.
            if (show && !requireView().findViewById<View>(R.id.tvUnlockPro).isVisible) {
                firebaseAnalytics.logEvent("show__unlock_pro_button")
            }
            requireView().findViewById<View>(R.id.tvUnlockPro).show(show)
            requireView().findViewById<View>(R.id.tvUnlockPro).setOnClickListener {
                firebaseAnalytics.logEvent("click__unlock_pro_button")
                billing.unlockPurchase(requireActivity(), UnlockPurchaseCallback(this))
            }
        }
    }

    /**
     * Multiple selection with folder browsing; videos and the picker's own camera are turned off.
     */
    internal fun openGallery() {
        firebaseAnalytics.logEvent("open__gallery")
        imagePickerLauncher.launch(ImagePickerConfig {
            mode = ImagePickerMode.MULTIPLE
            folderMode = true
            includeVideo = false
            showCamera = false
            enableLog(false)
            folderTitle = getString(R.string.gallery)
        })
    }

    /**
     * Several images travel as a String array of URIs under extra_uris.
     */
    private fun handleImages(images: List<Image>) {
        val intent = Intent(requireContext(), SharingActivity::class.java)
        val uris = images.map { it.toUri().toString() }
        intent.putExtra("extra_uris", uris.toTypedArray())
        intent.putExtra("extra_document_orientation_portrait", documentOrientationPortrait)
        intent.putExtra("extra_from_app", true)
        startActivity(intent)
    }

    /**
     * A single image travels as a Uri under Intent.EXTRA_STREAM, unlike the array used for several
     * images.
     */
    private fun handleImage(image: Image) {
        val intent = Intent(requireContext(), SharingActivity::class.java)
        intent.putExtra(Intent.EXTRA_STREAM, image.toUri())
        intent.putExtra("extra_document_orientation_portrait", documentOrientationPortrait)
        intent.putExtra("extra_from_app", true)
        startActivity(intent)
    }

    /**
     * The icon is set both on each click and once at setup, so it matches the current state even
     * before the first tap.
     */
    private fun initOrientationButton() {
        requireView().findViewById<ImageView>(R.id.ivOrientation).setOnClickListener {
            documentOrientationPortrait = !documentOrientationPortrait
            requireView().findViewById<ImageView>(R.id.ivOrientation)
                .setImageDrawable(orientationIcon(documentOrientationPortrait))
            firebaseAnalytics.logEvent("orientation_button_click")
        }
        requireView().findViewById<ImageView>(R.id.ivOrientation)
            .setImageDrawable(orientationIcon(documentOrientationPortrait))
    }

    private fun takePhoto() {
        firebaseAnalytics.logEvent("take_photo")
        // Example: a stored count of 4 becomes 5; a missing key starts from 0.
        prefs.edit().putInt(KEY_PHOTO_TAKEN, prefs.getInt(KEY_PHOTO_TAKEN, 0) + 1).apply()
        fotoapparat?.let {
            val photoResult = it.takePicture()
            SettingsController.with(requireContext()).selectedUriOrNullIfDisabled()
            // The presenter gets the pending photo together with the document orientation and does
            // the conversion.
            presenter.convert(photoResult, documentOrientationPortrait)
        }
    }

    /**
     * Each call puts the child progress fragment back into its initial state, whether the
     * placeholder is being shown or hidden.
     */
    override fun showProgressBar(show: Boolean) {
        requireView().findViewById<View>(R.id.progressBarPlaceholder).show(show)
        (childFragmentManager.findFragmentById(R.id.progressBarFragment) as SharingProgressFragment?)?.let {
            it.toInitialState()
        }
    }

    private fun settings() {
        firebaseAnalytics.logEvent("open__settings")
        startActivity(Intent(requireContext(), SettingsActivity::class.java))
    }

    /**
     * Opens the store listing for this package through the market: scheme.
     */
    private fun googlePlay() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + requireContext().packageName)
                )
            )
            firebaseAnalytics.logEvent("rate_us")
        } catch (anfe: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "Couldn't find PlayStore on this device",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * In portrait the size is the preview height, in landscape its width. The shutter button is a
     * square of size / 5.5: for 1350 that is (245.45).toInt() = 245 px.
     */
    private fun initOrientationLayout(size: Int) {
        if (orientationPortrait()) requireView().findViewById<FotoapparatView>(R.id.camera_view).layoutParams.height =
            size
        else requireView().findViewById<FotoapparatView>(R.id.camera_view).layoutParams.width = size

        val pictureButtonSize = (size / 5.5).toInt()

        requireView().findViewById<View>(R.id.picture).layoutParams.width = pictureButtonSize
        requireView().findViewById<View>(R.id.picture).layoutParams.height = pictureButtonSize
    }

    private fun orientationPortrait() =
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Picks one of four icons from the screen orientation and the document orientation.
     */
    private fun orientationIcon(documentOrientationPortrait: Boolean): Drawable? {
        return if (orientationPortrait() && documentOrientationPortrait) {
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_01)
        } else if (orientationPortrait() && !documentOrientationPortrait) {
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_04)
        } else if (!orientationPortrait() && documentOrientationPortrait) {
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_02)
        } else if (!orientationPortrait() && !documentOrientationPortrait) {
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_03)
        } else {
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_scan_to_pdf_icons_pp_01)
        }
    }

    /**
     * A false result shows an unrecognised-format toast instead of sharing.
     */
    override fun shareFile(outputFile: OutputFile, result: Boolean) {
        if (result) {
            SharingUtils.shareFile(outputFile, activity = requireActivity())
        } else {
            Toast.makeText(
                context,
                R.string.error_is_not_a_recognized_imageformat,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun openFile(outputFile: OutputFile) {
        SharingUtils.openDocument(outputFile, requireActivity())
    }

    /**
     * Switches the child progress fragment to its buttons state, if that fragment exists.
     */
    override fun toButtonsState() {
        (childFragmentManager.findFragmentById(R.id.progressBarFragment) as SharingProgressFragment?)?.let {
            it.toButtonsState()
        }
    }

    /**
     * Multiplies the preview resolution's aspectRatio by the view's width in portrait, or by its
     * height in landscape. Example: aspectRatio 1.3333 on a 1080 px wide portrait view gives 1440,
     * which is saved and passed on. Without a preview resolution no callback happens.
     */
    private fun fetchCameraSize(callBack: (Int) -> Unit) {
        fotoapparat?.getCurrentParameters()?.whenAvailable {
            val photoSize = it?.previewResolution
            photoSize?.let {
                val ratio = if (orientationPortrait()) it.aspectRatio * requireView().findViewById<FotoapparatView>(R.id.camera_view).width
                else it.aspectRatio * requireView().findViewById<FotoapparatView>(R.id.camera_view).height
                val size = ratio.toInt()
                SettingsController.with(requireContext()).saveCameraSize(size)
                callBack(size)
            }
        }
    }

    /**
     * Starts the camera again after onStop released it, and refreshes the unlock button.
     */
    override fun resume() {
        initCameraAndStart()
        initUnlockButton()
    }

    override fun init() {
        val view = requireView()
        // Without the permission the view stays invisible until the permission result calls
        // initView, which makes it visible.
        if (!granted()) {
            view.invisible()
            requestCameraPermission()
        } else {
            initView(view)
        }
    }

    /**
     * Stops and drops the camera, so no Fotoapparat stays bound while the fragment is stopped; a
     * delayed rating notification is scheduled.
     */
    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
        fotoapparat = null
        rateNotificationManager.showNotificationDelayed()
    }

    /**
     * Keeps the document orientation across recreation; onCreateView reads it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putBoolean(KEY_DOCUMENT_ORIENTATION, documentOrientationPortrait)
        }
    }

    /**
     * Returns true to consume back while the progress placeholder is visible and lets the
     * presenter handle it; otherwise back is left to the host.
     */
    override fun onBackPressed(): Boolean {
        if (requireView().findViewById<View>(R.id.progressBarPlaceholder).isVisible) {
            presenter.back()
            return true
        } else return false
    }

    /**
     * Open and share presses from the progress UI are passed straight to the presenter.
     */
    override fun openButtonPressed() {
        presenter.openButton()
    }

    override fun shareButtonPressed() {
        presenter.shareButton()
    }
}
