/*
 * Shows a waiting screen with a progress bar that switches to share and open buttons when a caller
 * invokes toButtonsState, and back again through toInitialState. Button clicks log an analytics
 * event and are forwarded to the parent fragment if it implements SharingProgressFragmentListener,
 * otherwise to the hosting activity. An auto-share switch reflects a setting held in
 * SettingsController and writes it back, logging each change.
 */
package com.veltedor.cameraui.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.gone
import com.veltedor.cameraui.ex.invisible
import com.veltedor.cameraui.ex.logEvent
import com.veltedor.cameraui.ex.show
import com.veltedor.cameraui.ex.visible
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics

class SharingProgressFragment : Fragment() {

    /**
     * Created on first use, so it must first be touched while the fragment is attached to a
     * context.
     */
    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(requireContext()) }
    private val settings by lazy { SettingsController.with(requireContext()) }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sharing_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * The parent fragment takes priority over the activity; if neither implements the listener,
     * clicks are only logged.
     */
    private fun findListener() = (parentFragment as? SharingProgressFragmentListener)
            ?: (activity as? SharingProgressFragmentListener)

    private fun initView() {
        val autoShare = requireView().findViewById<SwitchMaterial>(R.id.switchAutoShare)
        updateSwitchAutoShare(autoShare, settings.autoShare())
        requireView().findViewById<MaterialButton>(R.id.shareButton).setOnClickListener {
            firebaseAnalytics.logEvent("click__share_PDF")
            findListener()?.shareButtonPressed()
        }
        requireView().findViewById<MaterialButton>(R.id.openButton).setOnClickListener {
            firebaseAnalytics.logEvent("click__open_PDF")
            findListener()?.openButtonPressed()
        }
    }

    /**
     * Each toggle logs an on or off event, saves the setting and reruns initView, which rebinds
     * the switch from the stored value.
     */
    private fun updateSwitchAutoShare(autoShare: SwitchMaterial, autoShareEnabled: Boolean) {
        autoShare.setOnClickListener(null)
        autoShare.isChecked = autoShareEnabled
        autoShare.setOnCheckedChangeListener { _, checked: Boolean ->
            if (checked)
                firebaseAnalytics.logEvent("waitscreen__settings__auto_share__on")
            else
                firebaseAnalytics.logEvent("waitscreen__settings__auto_share__off")
            settings.writeAutoShare(checked)
            initView()
        }
    }

    /**
     * Called by the host once the result is ready; requireView throws if the view has not been
     * created or is already destroyed.
     */
    fun toButtonsState() {
        firebaseAnalytics.logEvent("show__PDF_is_ready")
        requireView().findViewById<TextView>(R.id.textView).text = getString(R.string.creating__PDF_is_ready)
        requireView().findViewById<ProgressBar>(R.id.progressBar).gone()
        requireView().findViewById<LinearLayout>(R.id.buttonsLayout).visible()
    }

    /**
     * Rebinds the buttons and switch first, then restores the waiting text, shows the progress bar
     * and hides the buttons.
     */
    fun toInitialState() {
        initView()
        requireView().findViewById<TextView>(R.id.textView).text = getString(R.string.wait_a_second)
        requireView().findViewById<ProgressBar>(R.id.progressBar).show(true)
        requireView().findViewById<LinearLayout>(R.id.buttonsLayout).invisible()
    }
}
