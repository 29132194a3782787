/*
 * Turns a captured photo into a document file in the background and then shows action buttons or
 * shares the file, depending on settings and on whether conversion succeeded. convert builds the
 * file, renders it on an IO thread and records the result in outputFile. openButton and
 * shareButton later act on that stored file, so they do nothing until a conversion has set it.
 * Every screen update goes through viewState, which keeps the latest state for views that attach
 * later.
 */
package com.veltedor.cameraui.ui.camera

import android.graphics.Bitmap
import com.veltedor.cameraui.App
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.fotoapparat.result.PhotoResult
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState
class CameraPresenter : MvpPresenter<CameraView>() {

    /**
     * File from the latest convert call; set before rendering starts and reset to null if
     * rendering throws, so the buttons skip a failed file.
     */
    private var outputFile: OutputFile? = null

    /**
     * Lazy, so both helpers are built on first use with the application context.
     */
    private val settings: SettingsController by lazy { SettingsController.with(App.app) }
    private val documentProcessor: DocumentProcessor by lazy { DocumentProcessor.instance(App.app) }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // Sent once per presenter; the view state keeps it and replays it to views that attach
        // later.
        viewState.init()
    }

    override fun attachView(view: CameraView?) {
        super.attachView(view)
        // Runs on every attach, including a reattach of a new view instance to the same presenter.
        viewState.resume()
    }

    fun convert(photoResult: PhotoResult, documentOrientationPortrait: Boolean) {
        // Read before the coroutine starts; a null here is passed on to OutputFile.
        val saveToUri = settings.selectedUriOrNullIfDisabled()
        presenterScope.launch {
            viewState.showProgressBar(true)
            val outputFile = OutputFile(
                saveToUri,
                documentProcessor.makeFileName(),
                documentProcessor.mimeType()
            )
            // Stored before rendering, so the buttons see this file from this point on.
            this@CameraPresenter.outputFile = outputFile
            var conversionAtTakingPhotoIsSuccessful = false
            // Render the photo into the output document off the main thread
            withContext(Dispatchers.IO) {
                try {
                    // await suspends this IO coroutine until the bitmap is decoded.
                    val photo = photoResult.toBitmap().await()
                    ByteArrayOutputStream().use { outputStream ->
                        photo.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        val bytes = outputStream.toByteArray()
                        val image = ImageBytes(bytes, photo.bitmap.width, photo.bitmap.height)
                        documentProcessor.create(
                            image, photo.rotationDegrees.toFloat(), outputFile,
                            DocumentProcessor.Options(
                                documentOrientationPortrait,
                                settings.optimizeImageBeforeSaving(),
                                settings.footerString()
                            )
                        )
                    }
                    conversionAtTakingPhotoIsSuccessful = true
                } catch (exception: Exception) {
                    // Any exception from decoding, encoding or rendering is reported and ends up
                    // as a failed conversion.
                    FirebaseCrashlytics.getInstance().recordException(exception)
                    this@CameraPresenter.outputFile = null
                }
            }
            // With autoShare off, success shows the buttons with the progress bar still up, and
            // failure falls through to shareFile with false. With autoShare on, success shares
            // with true and hides the progress bar, while failure calls shareFile with false and
            // leaves the progress bar to the view.
            if (!settings.autoShare() && conversionAtTakingPhotoIsSuccessful) {
                viewState.toButtonsState()
            } else {
                if (conversionAtTakingPhotoIsSuccessful) {
                    viewState.shareFile(outputFile, conversionAtTakingPhotoIsSuccessful)
                    viewState.showProgressBar(false)
                } else {
                    viewState.shareFile(outputFile, conversionAtTakingPhotoIsSuccessful)
                }
            }
        }
    }

    fun back() {
        // Only hides the progress bar; the stored outputFile is kept.
        viewState.showProgressBar(false)
    }

    fun openButton() {
        outputFile?.let { outputFile ->
            viewState.openFile(outputFile)
        }
    }

    fun shareButton() {
        // Shares the stored file as a success and hides the progress bar, as the auto-share path
        // does.
        outputFile?.let { outputFile ->
            viewState.shareFile(outputFile, true)
            viewState.showProgressBar(false)
        }
    }
}
