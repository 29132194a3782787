/*
 * Builds a single document from one or more shared image URIs, then either shares it at once or
 * switches the view to open and share buttons. Each share call copies the images into the app's
 * external files directory on the IO dispatcher and asks DocumentProcessor to build the output. On
 * an IOException it shows a toast, waits, deletes the copies and finishes the view. A successful
 * build stores the OutputFile, which the two button handlers read later, so they do nothing until
 * a share has succeeded.
 */
package com.veltedor.cameraui.ui.sharing

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.writeToFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState
class SharingPresenter : MvpPresenter<SharingView>() {

    /**
     * Null until shareFileAndFinish runs, and while it is null the open and share buttons silently
     * do nothing.
     */
    private var outputFile: OutputFile? = null

    val settings: SettingsController by lazy { SettingsController.with(App.app) }
    val documentProcessor: DocumentProcessor by lazy { DocumentProcessor.instance(App.app) }
    private val configController: ConfigController by lazy { ConfigController.instance(App.app) }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.init()
    }

    /**
     * Milliseconds the IO thread sleeps after an error toast before finishing: 1000 when
     * proVersion() is true, otherwise 3000.
     */
    fun timeout() = if (configController.proVersion()) 1000L else 3000L

    fun shareOneImage(uri: Uri, portrait: Boolean, fromApp: Boolean) {
        // Read before the coroutine starts and may be null; it is passed unchanged to OutputFile.
        val saveToUri = settings.selectedUriOrNullIfDisabled()

        presenterScope.launch {
            // The name is fixed, so each single-image share overwrites the copy left by the
            // previous one.
            val picFile = File(App.app.getExternalFilesDir(null), "img")
            val file = OutputFile(
                saveToUri,
                documentProcessor.makeFileName(),
                documentProcessor.mimeType()
            )
            val saved = withContext(Dispatchers.IO) {
                // Copies the shared content to a local file before the processor reads it.
                uri.writeToFile(App.app, picFile)

                return@withContext try {
                    documentProcessor.create(
                        picFile, file, DocumentProcessor.Options(
                            portraitDocument = portrait,
                            optimizeImages = settings.optimizeImageBeforeSaving(),
                            footer = settings.footerString()
                        )
                    )
                    true
                } catch (e: IOException) {
                    // A toast has to be shown on the main thread, so the IO block switches to Main
                    // only for this call.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            App.app,
                            R.string.error_is_not_a_recognized_imageformat,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Leave time for showing
                    Thread.sleep(timeout())
                    // Only the failure path deletes the copy; after a successful build picFile
                    // stays on disk.
                    picFile.delete()
                    false
                }
            }

            if (saved) {
                // The logged event name records whether the share came from inside the app or from
                // the gallery.
                shareFileAndFinish(file, if (fromApp) "share_image" else "share_image_gallery")
            } else {
                finish()
            }
        }
    }

    fun shareMultipleImages(uris: Array<String>, portrait: Boolean) {
        val saveToUri = settings.selectedUriOrNullIfDisabled()

        presenterScope.launch {
            val file = OutputFile(
                saveToUri,
                documentProcessor.makeFileName(),
                documentProcessor.mimeType()
            )

            val saved = withContext(Dispatchers.IO) {
                var count = 0
                val fileList = uris.map { uriString ->
                    count++
                    val uri = Uri.parse(uriString)
                    // count is incremented before it is used, so three URIs give the files img1,
                    // img2 and img3. Every copy is made before the document is built.
                    val picFile = File(App.app.getExternalFilesDir(null), "img" + count)
                    uri.writeToFile(App.app, picFile)

                    picFile
                }

                return@withContext try {
                    // All copied files go into one output document, in the same order as uris.
                    documentProcessor.create(
                        fileList, file, DocumentProcessor.Options(
                            portraitDocument = portrait,
                            optimizeImages = settings.optimizeImageBeforeSaving(),
                            footer = settings.footerString()
                        )
                    )
                    true
                } catch (e: IOException) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            App.app,
                            R.string.error_is_not_a_recognized_imageformat,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Leave time for showing
                    Thread.sleep(timeout())
                    // Every copy is removed on failure, whichever image caused the error.
                    fileList.forEach { picFile ->
                        picFile.delete()
                    }
                    false
                }

            }
            if (saved) {
                // quantity records how many URIs were shared, for example 4 for four images.
                shareFileAndFinish(file, "share_multiple_images", Bundle().apply {
                    putInt("quantity", uris.size)
                })
            } else {
                finish()
            }
        }
    }

    fun openButtonPressed() {
        // The method reference passes the stored file to the view only when one exists.
        outputFile?.let(viewState::openFile)
    }

    fun shareButtonPressed() {
        outputFile?.let(viewState::shareFileAndFinish)
    }

    /**
     * Stores the file for the buttons and logs the event. It then either hands the file to the
     * view at once when autoShare() is on, or shows the buttons and waits for the user.
     */
    fun shareFileAndFinish(outputFile: OutputFile, event: String, bundle: Bundle? = null) {
        this.outputFile = outputFile
        viewState.logEvent(event, bundle)
        if (settings.autoShare()) {
            viewState.shareFileAndFinish(outputFile)
        } else {
            viewState.toButtonsState()
        }
    }

    fun finish() {
        viewState.finish()
    }

}
