/*
 * Shares or opens a generated output file from an activity through a content URI whose authority
 * is the app's package name plus a fixed suffix. shareFile counts the PDF and stores its name,
 * then either shares at once or shows a rename dialog; confirming the dialog moves the file on the
 * IO dispatcher before sharing, and the completion callback runs after either path.
 * internalShareFile logs install age, PDF count and purchase state before opening a chooser.
 * openDocument opens a viewer and, if no app can handle it, offers an install link or the share
 * chooser instead.
 */
package com.veltedor.cameraui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.FileName
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.cursorToEnd
import com.veltedor.cameraui.ex.logEvent
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SharingUtils {

    /**
     * Appended to the package name, so package "a.b" yields the authority "a.b.file.provider".
     */
    private const val AUTHORITY = ".file.provider"

    private fun getAuthority(context: Context) = "${context.packageName}$AUTHORITY"

    fun shareFile(file: OutputFile, activity: Activity, completation: () -> Unit = {}) {
        SettingsController.with(activity).run {
            increasePdfCounter()
            saveFileName(file.fileName.name)
            if (editFilenameBeforeSaving()) {
                MaterialDialog(activity).show {
                    customView(R.layout.edit_text_with_label, scrollable = true)
                    val name = getCustomView().findViewById<EditText>(R.id.name)
                    val extension = getCustomView().findViewById<TextView>(R.id.extension)
                    name.hint = file.fileName.name
                    name.setText(file.fileName.name)
                    name.cursorToEnd()
                    extension.text = ".${file.fileName.extension}"
                    // Without this, dismissing the dialog would bypass both buttons and
                    // completation would never run.
                    cancelable(false)
                    positiveButton {
                        // The raw text is passed even when empty; shareRenamed only uses emptiness
                        // to choose which analytics event to log.
                        shareRenamed(file, name.text.toString(), activity, completation)
                    }
                    negativeButton { completation() }
                }
            } else {
                internalShareFile(file, activity)
                completation()
            }
        }
    }

    private fun shareRenamed(file: OutputFile, newName: String, activity: Activity, completation: () -> Unit) {
        // Runs on Main so the share intent starts on the UI thread; only the file move is sent to
        // IO. completation runs after the share, not when shareFile returns.
        GlobalScope.launch(Dispatchers.Main) {
            FirebaseAnalytics.getInstance(activity).run {
                if (newName.isEmpty()) {
                    logEvent("dialog__edit_file_name_use_default")
                } else {
                    logEvent("dialog__edit_file_name_use_custom")
                }
            }
            // The moved file replaces the original for sharing, so the URI points at the new name.
            val renamed = withContext(Dispatchers.IO) {
                file.move(activity, FileName(newName, file.fileName.extension))
            }
            internalShareFile(renamed, activity)
            completation()
        }
    }

    private fun internalShareFile(file: OutputFile, activity: Activity) {
        // Nothing is shared unless the document processor belongs to this package
        if (DocumentProcessor.instance(activity).magic() != activity.packageName) {
            return
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        val bundle = Bundle()

        SettingsController.with(activity).run {
            // firstTime of 0 is logged as 0; otherwise a firstTime 60,000 ms before now is logged
            // as 60 seconds.
            val firstTime = firstTime()
            bundle.putLong(
                "seconds_from_install",
                if (firstTime != 0L) {
                    (System.currentTimeMillis() - firstTime) / 1000
                } else {
                    firstTime
                }
            )
            bundle.putLong("pdf_count", pdfCounter())
            bundle.putBoolean("premium", PaymentsUtils.instance(activity).isBought())
            firebaseAnalytics.logEvent("show__PDF_share_screen", bundle)
        }

        val defaultName = file.fileName.name
        // The name is saved here as well, so it reflects a renamed file and not only the name
        // stored in shareFile.
        SettingsController.with(activity).saveFileName(defaultName)
        activity.startActivity(makeShareIntent(activity, file))
    }

    fun openDocument(file: OutputFile, activity: Activity) {
        if (DocumentProcessor.instance(activity).magic() != activity.packageName) {
            return
        }

        // Building the URI and starting the activity both sit inside the try, and
        // ActivityNotFoundException comes from startActivity.
        fun internal() {
            val uri = file.outUri(activity, getAuthority(activity))
            val intent = makeOpenIntent(activity, uri)
            activity.startActivity(intent)
        }

        try {
            internal()
        } catch (e: ActivityNotFoundException) {
            FirebaseAnalytics.getInstance(activity).logEvent("show__error__no_app_reader_installed")
            MaterialDialog(activity).show {
                cancelable(false)
                message(R.string.error__no_app_reader_installed__message)
                positiveButton(R.string.error__no_app_reader_installed__button_install) {
                    val url = activity.getString(R.string.url__play__app_reader)
                    val uri = Uri.parse(url)
                    activity.startActivity(makeViewIntent(uri))
                }
                negativeButton(R.string.error__no_app_reader_installed__button_share) {
                    // This fallback calls makeShareIntent directly, so it logs no share-screen
                    // event and saves no file name.
                    activity.startActivity(makeShareIntent(activity, file))
                }
            }
        }
    }

    private fun makeShareIntent(context: Context, file: OutputFile): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        val outUri = file.outUri(context, getAuthority(context))
        // Read access is granted to this app's own package, and the intent flag below carries it
        // to the receiving app.
        context.grantUriPermission(context.packageName, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = file.mimeType
        // Assignment replaces any flags already on the intent instead of adding to them.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(Intent.EXTRA_STREAM, outUri)

        // The promotional text is attached only when the pro version is off.
        val showText = !ConfigController.instance(context).proVersion()
        if (showText) {
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharing_link))
        }
        // The chooser wraps the send intent so the user picks the target app every time.
        return Intent.createChooser(intent, context.getString(R.string.share_file))
    }

    private fun makeOpenIntent(activity: Context, outUri: Uri): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The MIME type comes from DocumentProcessor, not from file.mimeType as in the share
        // intent.
        intent.setDataAndType(outUri, DocumentProcessor.instance(activity).mimeType())
        return intent
    }

    /**
     * Used only for the install link in openDocument's fallback dialog.
     */
    private fun makeViewIntent(uri: Uri) = Intent(Intent.ACTION_VIEW).setData(uri)

}
