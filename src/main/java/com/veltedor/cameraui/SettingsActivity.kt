/*
 * Implements the settings screen, where the user picks a save folder and toggles auto-save,
 * file-name editing, image optimization and auto-share, all stored through the settings
 * controller. Every change writes a value and then calls updateView, which re-reads the stored
 * values and rebinds each switch, the premium card and the folder controls. The file-name and
 * optimization options are gated by buy, which uses remote-config flags to pick a subscription or
 * one-time offer dialog. An accepted offer goes to billingDialog, whose true or false result
 * decides what gets stored. Finding the last saved document means listing a folder, so it runs on
 * the IO dispatcher and its result is applied on the main thread.
 */
package com.veltedor.cameraui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.veltedor.cameraui.core.BannerController
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.FileName
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RemoteConfigController
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.drawableWithTint
import com.veltedor.cameraui.ex.gone
import com.veltedor.cameraui.ex.goToUri
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.show
import com.veltedor.cameraui.ex.visible
import com.veltedor.cameraui.ui.AppBannerViewHolder
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most state lives in the settings store, so updateView can rebuild the whole screen at any time,
 * and onResume does so each time the screen returns.
 */
class SettingsActivity: AppCompatActivity() {

    internal val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    /**
     * Persisted options are read here on every refresh and written from every switch handler, so
     * views never hold state of their own between refreshes.
     */
    internal val settings by lazy { SettingsController.with(this) }
    private val documentProcessor by lazy { DocumentProcessor.instance(this) }
    private val billing by lazy { BillingController.instance(this) }
    private val remoteConfig by lazy { RemoteConfigController.instance(this) }
    private val bannerController by lazy { BannerController.instance(this) }
    private val paymentsUtils by lazy { PaymentsUtils.instance(this) }

    /**
     * Lazy because findViewById only works after setContentView in onCreate, so this holder must
     * not be touched earlier.
     */
    private val appBannerHolder by lazy { AppBannerViewHolder(findViewById(R.id.appBanner)) }

    /**
     * Created when the activity is constructed, but only used between init in onCreate and close
     * in onDestroy.
     */
    private val directorySelector = DirectorySelector(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings)

        // Runs before the click listeners below are attached, because changeButton and the save
        // switch call select on it.
        directorySelector.init()

        billing.update()
        remoteConfig.fetchAndActivate()

        findViewById<MaterialButton>(R.id.changeButton)
            .setOnClickListener {
                firebaseAnalytics.logEvent("settings__click_set_folder")
                directorySelector.select { handlePathSelected(it) }
            }
        findViewById<MaterialButton>(R.id.openButton)
            .setOnClickListener {
                firebaseAnalytics.logEvent("settings__open_last_document")
                openLastDocument()
            }

        findViewById<TextView>(R.id.facebookLink)
            .setOnClickListener {
                firebaseAnalytics.logEvent("about")
                goToUri(Uri.parse(getString(R.string.url__fsa_facebook)))
            }

        findViewById<TextView>(R.id.googlePlayLink)
            .text = getString(
                R.string.copyright,
                Calendar.getInstance().get(Calendar.YEAR).toString(),
            )

        findViewById<TextView>(R.id.googlePlayLink)
            .setOnClickListener {
                goToUri(Uri.parse(getString(R.string.url__fsa_play_apps)))
            }

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        // The app banner is filled only when the controller has info, and its show event is logged
        // once per onCreate. Whether the banner is visible is decided separately in updateBanner
        // on each resume.
        bannerController.info?.let { bannerInfo ->
            firebaseAnalytics.logEvent(bannerInfo.showEvent)

            appBannerHolder.appName.setText(bannerInfo.name)
            appBannerHolder.title.setText(bannerInfo.title)
            appBannerHolder.icon.setImageResource(bannerInfo.icon)
            appBannerHolder.install.setOnClickListener {
                goToUri(Uri.parse(getString(bannerInfo.url)))
                firebaseAnalytics.logEvent(bannerInfo.clickEvent)
            }
        }
    }

    /**
     * Refreshes billing and rebuilds the screen, so changes made while the activity was paused
     * show up.
     */
    override fun onResume() {
        super.onResume()

        billing.update()

        updateView()
        updateBanner()
    }

    override fun onDestroy() {
        super.onDestroy()

        directorySelector.close()
    }

    /**
     * A null uri clears the stored folder and turns auto-save off. A non-null uri is stored as a
     * string and turns auto-save on. updateView then moves the switch to match the result.
     */
    internal fun handlePathSelected(uri: Uri?) {
        firebaseAnalytics.logEvent("settings__set_folder")
        settings.writeSelectedUri(uri?.toString())
        settings.writeAutoSave(uri != null)
        updateView()
    }

    /**
     * Rebuilds every control from the stored settings. It is called after every change, so it must
     * stay free of side effects other than keeping the auto-save flag consistent.
     */
    internal fun updateView() {
        updatePremiumCard()

        val outputUri = settings.rawSelectedUri()

        // Auto-save counts as on only when a folder is also stored. For example, a stored flag of
        // true with no uri gives false here, and the next lines write false back so the stored
        // flag matches.
        val autoSave = settings.autoSave() && outputUri != null
        if (!autoSave) {
            settings.writeAutoSave(false)
        }

        if (outputUri != null) {
            // The label shows the name of the chosen document tree, or the internal-storage text
            // when no folder is stored.
            val documentTree = DocumentFile.fromTreeUri(
                this,
                outputUri.toUri(),
            )!!
            findViewById<TextView>(R.id.textView3).text = documentTree.name
        } else {
            findViewById<TextView>(R.id.textView3).text = getString(R.string.opt__save_to_folder__internal_app_storage)
        }

        // Each switch gets its current value and a fresh listener on every refresh, so the latest
        // settings and callbacks are always the ones bound.
        updateSwitchSaveTo(findViewById(R.id.switchSaveTo), autoSave)
        updateSwitchEditBefore(findViewById(R.id.switchEditFileName), settings.editFilenameBeforeSaving())
        updateSwitchOptimizeImage(findViewById(R.id.switchOptimizeImage), settings.optimizeImageBeforeSaving())
        // A boolean resource decides whether the optimize switch is offered at all.
        findViewById<SwitchMaterial>(R.id.switchOptimizeImage).show(resources.getBoolean(R.bool.settings_enable_optimize))
        showFolderSelectorControls(autoSave)

        // The folder icon and label turn grey while auto-save is off, and black while it is on.
        val folderColor = if (autoSave) R.color.black else R.color.grey
        findViewById<ImageView>(R.id.imageView2).setImageDrawable(drawableWithTint(R.drawable.baseline_folder_24, folderColor))
        findViewById<TextView>(R.id.textView3)
            .setTextColor(ContextCompat.getColor(this, folderColor))

        updateSwitchAutoShare(findViewById(R.id.switchAutoShare), settings.autoShare())
    }

    /**
     * Caption and crown are hidden for old users or when the new payment flag is off. Otherwise
     * they are shown, and the crown is gold when paymentsUtils reports a purchase and grey when it
     * does not.
     */
    private fun updatePremiumCard() {
        if (settings.oldUser() || !remoteConfig.newPaymentAvailable()) {
            findViewById<TextView>(R.id.premiumCaption).gone()
            findViewById<ImageView>(R.id.crown).gone()
        } else if (remoteConfig.newPaymentAvailable()) {
            findViewById<TextView>(R.id.premiumCaption).visible()
            findViewById<ImageView>(R.id.crown).visible()

            if (paymentsUtils.isBought()) {
                findViewById<ImageView>(R.id.crown).setColorFilter(ContextCompat.getColor(this, R.color.gold))
            } else {
                findViewById<ImageView>(R.id.crown).setColorFilter(ContextCompat.getColor(this, R.color.grey))
            }
        }

        val needToShowUnlockButton = remoteConfig.unlockProAvailable() && paymentsUtils.isNeedToBuy()

        // The show event fires only when the button should be shown and is not already VISIBLE, so
        // repeated refreshes do not log it again.
        if (needToShowUnlockButton && findViewById<MaterialButton>(R.id.unlockButton).visibility != View.VISIBLE) {
            firebaseAnalytics.logEvent("show__unlock_pro_button")
        }

        findViewById<MaterialButton>(R.id.unlockButton).show(needToShowUnlockButton)

        // The listener is replaced on each refresh. After the unlock flow finishes, updateView
        // runs again to reflect any new purchase state.
        findViewById<MaterialButton>(R.id.unlockButton).setOnClickListener {
            firebaseAnalytics.logEvent("click__unlock_pro_button")
            billing.unlockPurchase(this) { updateView() }
        }
    }

    private fun updateSwitchSaveTo(material: SwitchMaterial, autoSave: Boolean) {
        // The listener is detached before isChecked is set, because setting it would otherwise
        // fire the change listener and start the folder picker or write a value.
        material.setOnCheckedChangeListener(null)

        material.isChecked = autoSave
        material.setOnCheckedChangeListener { _, checked ->
            firebaseAnalytics.logEvent("click__opt__save_files")
            if (checked) {
                // Turning the switch on does not store anything yet. The picker result goes
                // through handlePathSelected, and a null result switches auto-save back off.
                // Turning it off keeps the stored folder uri and only clears the flag.
                directorySelector.select { handlePathSelected(it) }
            } else {
                firebaseAnalytics.logEvent(
                    if (checked) "opt__save_files__on" else "opt__save_files__off"
                )
                settings.writeAutoSave(checked)
                updateView()
            }
        }
    }

    private fun updateSwitchEditBefore(material: SwitchMaterial, editBefore: Boolean) {
        material.setOnCheckedChangeListener(null)

        material.isChecked = editBefore
        // Turning the switch on stores whatever buy reports, so a declined purchase writes false,
        // and updateView moves the switch back off. Turning it off needs no purchase.
        material.setOnCheckedChangeListener { _, checked ->
            firebaseAnalytics.logEvent("click__opt__edit_names")
            if (checked) {
                buy {
                    settings.writeEditFileNameBeforeSaving(it)
                    updateView()
                }
            } else {
                firebaseAnalytics.logEvent("opt__edit_names__off")
                settings.writeEditFileNameBeforeSaving(checked)
                updateView()
            }
        }
    }

    private fun updateSwitchOptimizeImage(material: SwitchMaterial, optimize: Boolean) {
        material.setOnCheckedChangeListener(null)

        material.isChecked = optimize
        // Follows the same purchase-gated pattern as file-name editing: on goes through buy and
        // stores its result, off is written directly.
        material.setOnCheckedChangeListener { _, checked ->
            firebaseAnalytics.logEvent("click__opt__optimize")

            if (checked) {
                buy {
                    settings.writeOptimizeImageBeforeSaving(it)
                    updateView()
                }
            } else {
                firebaseAnalytics.logEvent("opt__optimize__off")
                settings.writeOptimizeImageBeforeSaving(checked)
                updateView()
            }
        }
    }

    private fun updateSwitchAutoShare(material: SwitchMaterial, autoShare: Boolean) {
        material.setOnClickListener(null)

        material.isChecked = autoShare
        // Auto-share is not gated by buy. Every change is logged, stored and followed by a
        // refresh.
        material.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                firebaseAnalytics.logEvent("settings__auto_share__on")
            } else {
                firebaseAnalytics.logEvent("settings__auto_share__off")
            }
            settings.writeAutoShare(checked)
            updateView()
        }
    }

    /**
     * Shows or hides the folder caption, name box and change button together. It also enables the
     * open button only when lastDocument finds a file, looked up off the main thread.
     */
    private fun showFolderSelectorControls(show: Boolean) {
        findViewById<TextView>(R.id.saveToFolderCaption).show(show)
        findViewById<LinearLayout>(R.id.folderNameBox).show(show)
        findViewById<MaterialButton>(R.id.changeButton).show(show)

        lifecycleScope.launch(Dispatchers.Main) {
            val file = withContext(Dispatchers.IO) { lastDocument() }
            findViewById<MaterialButton>(R.id.openButton).isEnabled = file != null
        }
    }

    private fun openLastDocument() {
        // The lookup runs on IO and the result is used back on Main. When no document is found,
        // the tap does nothing.
        lifecycleScope.launch(Dispatchers.Main) {
            val documentFile = withContext(Dispatchers.IO) {
                lastDocument()
            }

            if (documentFile != null) {
                SharingUtils.openDocument(
                    documentFile,
                    this@SettingsActivity,
                )
            }
        }
    }

    /**
     * Does blocking document listing, so callers run it on Dispatchers.IO. It returns null when no
     * file name has been saved yet, when there is no usable directory, or when nothing matches.
     */
    internal fun lastDocument(): OutputFile? {
        val outputUri = settings.rawSelectedUri()
        val autoSave = settings.autoSave()

        val savedFileName = settings.savedFileName()
        if (savedFileName.isEmpty()) {
            return null
        }

        // Searches the chosen folder only when auto-save is on and a uri is stored. Otherwise it
        // searches the app's external files directory, which can be null.
        val documentTree = when {
            autoSave && outputUri != null -> {
                DocumentFile.fromTreeUri(this, outputUri.toUri())!!
            }
            else -> getExternalFilesDir(null)?.let { DocumentFile.fromFile(it) }
        }

        if (documentTree != null && documentTree.isDirectory) {
            // A file qualifies when its MIME type contains the processor's type and its name
            // contains both the processor's extension and the saved file name.
            val documents = documentTree
                .listFiles()
                .filter { it.type?.contains(documentProcessor.mimeType()) == true }
                .filter {
                    it.name?.contains(documentProcessor.extension()) == true &&
                            it.name?.contains(savedFileName) == true
                }

            // Sorted by lastModified in ascending order, so last() is the newest match. For
            // example, with two matches modified at 100 and 200, the file modified at 200 is
            // returned.
            val sorted = documents.sortedWith(compareBy<DocumentFile> { it.lastModified() })

            if (sorted.isNotEmpty()) {
                val file = sorted.last()

                // saveToUri is set only when the chosen folder was the one searched. A null value
                // means the file came from app storage.
                return OutputFile(
                    saveToUri = if (autoSave && outputUri != null) outputUri else null,
                    fileName = FileName.parse(file.name!!),
                    mime = documentProcessor.mimeType(),
                )
            }
        }

        return null
    }

    private fun updateBanner() {
        // The Facebook link's visibility follows a remote flag, and the app banner is shown only
        // when the banner controller has info.
        findViewById<TextView>(R.id.facebookLink).show(remoteConfig.bannerFollowUsOnFacebook())

        val bannerShouldBeVisible = bannerController.info != null
        appBannerHolder.view.show(bannerShouldBeVisible)
    }

    /**
     * Calls handler(true) at once when paymentsUtils says no purchase is needed. Otherwise it
     * records that the in-app dialog appeared and offers a subscription first, then a one-time
     * payment. When neither flag is on, it reports false. Every dialog button ends by passing a
     * result to handler, either directly or through billingDialog.
     */
    internal fun buy(handler: (Boolean) -> Unit) {
        if (!paymentsUtils.isNeedToBuy()) {
            handler(true)
            return
        }

        settings.writeInAppDialogWasAppeared()

        if (remoteConfig.paymentSubscription()) {

            // The message joins the trial-days text and the price text with a blank line between
            // them.
            val descriptionSubscription = buildString {
                append(
                    getString(
                        R.string.opt__premium_features__subscription__text,
                        billing.currentSubscriptionTrialDays().toString(),
                    )
                )

                append("\n\n")
                append(
                    getString(
                        R.string.opt__premium_features__subscription_additional_info__text,
                        billing.currentSubscriptionPrice(),
                    ))
            }

            logEventWithProductId("show__premium_subscription", billing.subscriptionProductId())
            // Not cancelable, so the user must press a button. A dismissal would leave handler
            // uncalled.
            MaterialDialog(this).show {
                cancelable(false)
                message(text = descriptionSubscription)
                positiveButton(R.string.opt__premium_features__subscription__ok) {
                    logEventWithProductId("click__premium_subscription__ok", billing.subscriptionProductId())
                    billingDialog("subscription", handler)
                }
                negativeButton(R.string.opt__premium_features__subscription__cancel) {
                    logEventWithProductId("click__premium_subscription__cancel", billing.subscriptionProductId())
                    // When the paymentSubscrOneTime flag is on, declining the subscription leads
                    // to a sale offer instead of an immediate false.
                    if (remoteConfig.paymentSubscrOneTime()) {
                        showSaleDialog(handler)
                    } else {
                        handler(false)
                    }
                }
            }
        } else if (remoteConfig.paymentOneTime()) {
            logEventWithProductId("show__premium_one_time", billing.featurePack1ProductId())
            MaterialDialog(this).show {
                cancelable(false)
                message(R.string.opt__premium_features__one_time_payment__text)
                positiveButton(R.string.opt__premium_features__one_time_payment__ok) {
                    logEventWithProductId("click__premium_one_time__ok", billing.featurePack1ProductId())
                    billingDialog("one-time", handler)
                }
                negativeButton(R.string.opt__premium_features__one_time_payment__cancel) {
                    logEventWithProductId("click__premium_one_time__cancel", billing.featurePack1ProductId())
                    handler(false)
                }
            }
        } else {
            handler(false)
        }
    }

    /**
     * Offers the sale product in a dialog that cannot be cancelled. Accepting goes to
     * billingDialog in "subscr-one-time" mode, and declining reports false.
     */
    private fun showSaleDialog(handler: (Boolean) -> Unit) {
        logEventWithProductId("show__premium_one_time_sale", billing.saleProductId())
        MaterialDialog(this).show {
            cancelable(false)
            message(R.string.opt__premium_features__sale_one_time__text)
            positiveButton(R.string.opt__premium_features__sale_one_time__ok) {
                logEventWithProductId("click__premium_one_time_sale__ok", billing.saleProductId())
                billingDialog("subscr-one-time", handler)
            }
            negativeButton(R.string.opt__premium_features__sale_one_time__cancel) {
                logEventWithProductId("click__premium_one_time_sale__cancel", billing.saleProductId())
                handler(false)
            }
        }
    }

    /**
     * The mode must be one of the three literals used by the callers: "subscription", "one-time"
     * or "subscr-one-time". Purchase results are logged with their product id and passed on
     * unchanged.
     */
    private fun billingDialog(mode: String, result: (Boolean) -> Unit) {
        if (billing.ready()) {
            when (mode) {
                "subscription" -> {
                    // An existing but inactive subscription is not bought again. The user is shown
                    // the subscription uri from billing, and false is reported.
                    if (billing.currentSubscriptionSubscribed()) {
                        if (billing.currentSubscriptionActive()) {
                            result(true)
                        } else {
                            val uri = billing.currentSubscriptionUri(this)

                            showSubscriptionUriDialog(uri)
                            result(false)
                        }
                    } else {
                        billing.subscribeForCurrentSubscription(this) {
                            if (it) {
                                logEventWithProductId("subscription_bought", billing.subscriptionProductId())
                            } else {
                                logEventWithProductId("subscription_declined", billing.subscriptionProductId())
                            }
                            result(it)
                        }
                    }
                }
                "one-time" -> {
                    billing.featurePack1Purchase(this) {
                        if (it) {
                            logEventWithProductId("one_time_bought", billing.featurePack1ProductId())
                        } else {
                            logEventWithProductId("one_time_declined", billing.featurePack1ProductId())
                        }
                        result(it)
                    }
                }
                "subscr-one-time" -> {
                    billing.salePurchase(this) {
                        if (it) {
                            logEventWithProductId("sale_bought", billing.saleProductId())
                        } else {
                            logEventWithProductId("sale_declined", billing.saleProductId())
                        }
                        result(it)
                    }
                }
            }
        } else {
            // When billing is not ready, a no-internet dialog is shown and false is reported
            // without trying any purchase.
            firebaseAnalytics.logEvent("show__premium__no_internet")
            val dialog = MaterialDialog(this).apply {
                cancelable(true)
                message(R.string.opt__save_to_folder__no_internet_text)
                positiveButton(R.string.opt__save_to_folder__no_internet_ok) {
                    firebaseAnalytics.logEvent("click__premium__no_internet_ok")
                }
            }
            // The result is reported before the dialog is shown, so the caller's switch is already
            // reset underneath the dialog.
            result(false)
            dialog.show()
        }
    }

    /**
     * Sends the event with the product id as its "product_id" bundle parameter.
     */
    private fun logEventWithProductId(event: String, productId: String) {
        val bundle = Bundle()
        bundle.putString("product_id", productId)

        firebaseAnalytics.logEvent(event, bundle)
    }
    
    /**
     * A cancelable error dialog. Its positive button opens the given uri, and its negative button
     * only closes the dialog.
     */
    private fun showSubscriptionUriDialog(uri: Uri) {
        MaterialDialog(this).show {
            cancelable(true)
            message(R.string.error__subscription)
            positiveButton(R.string.error__subscription__ok) {
                goToUri(uri)
            }
            negativeButton(R.string.error__subscription__cancel) { }
        }
    }
}
