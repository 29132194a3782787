/*
 * Implements DocumentProcessor by turning photos into a Word document through WordDocument, one
 * picture per page. Each create overload starts a new document on an A4 page, portrait or
 * landscape as the options choose, writes the images, and finishes into the output file. Images
 * read from files are decoded and turned upright from their EXIF orientation first. In-memory
 * images are rotated by the negated given angle. The class also supplies the default file name,
 * extension, MIME type and an identifier string.
 */
package com.veltedor.photo2docx

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Size

import androidx.exifinterface.media.ExifInterface

import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.FileName
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.ex.toByteArray

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WordProcessor(private val context: Context) : DocumentProcessor {
    /**
     * Points POI's StAX factory lookups at the Aalto implementations; set when the processor is
     * built, before any document is written.
     */
    init {
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl")
    }

    override fun create(picFiles: List<File>, outFile: OutputFile, opt: DocumentProcessor.Options) {
        val document = WordDocument()
        document.start(calculatePage(opt.portrait))

        // Only the last picture gets no page break, so n pictures fill n pages with no blank page
        // at the end; an empty list yields a document with no pictures.
        picFiles.forEachIndexed { k, picFile ->
            document.writeImageScaled(
                input = fileToImage(picFile),
                optimize = opt.optimizeImages,
                pageBreak = k != picFiles.size - 1
            )
        }

        document.finish(context, outFile)
    }

    override fun create(picFile: File, outFile: OutputFile, opt: DocumentProcessor.Options) {
        val document = WordDocument()
        document.start(calculatePage(opt.portrait))
        document.writeImageScaled(fileToImage(picFile), opt.optimizeImages)
        document.finish(context, outFile)
    }

    override fun create(pic: ImageBytes, rotation: Float, outFile: OutputFile, opt: DocumentProcessor.Options) {
        val document = WordDocument()
        document.start(calculatePage(opt.portrait))
        // The given rotation is negated before the image is written.
        document.writeImageScaled(pic.rotate(-rotation), opt.optimizeImages)
        document.finish(context, outFile)
    }

    private fun fileToImage(file: File): ImageBytes {
        // A file without the orientation tag counts as normal, giving no rotation.
        val orientation = ExifInterface(file.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        // Only the three pure rotations are handled; mirrored and transposed orientations fall
        // through to 0.
        val rotation = when(orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        // decodeFile returns null for data it cannot decode, which is turned into an IOException
        // naming the file.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: throw IOException("${file.name} is not a recognized image format")
        val result = ImageBytes(bitmap.toByteArray(), bitmap.width, bitmap.height).rotate(rotation)

        // The bitmap is released once its bytes and size have been copied into the ImageBytes.
        bitmap.recycle()
        return result
    }

    private fun calculatePage(portrait: Boolean) = when {
        portrait -> A4
        else -> A4_LANDSCAPE
    }

    /**
     * A caller-given name is used as is; otherwise the app name is joined to the current time in
     * the formatter's pattern.
     */
    override fun makeFileName(name: String?): FileName {
        val appName = context.getString(R.string.app_name)
        val data = Date(System.currentTimeMillis())
        return FileName(name ?: "${appName}_${DATE_FORMATTER.format(data)}", extension())
    }

    /**
     * Appends ".pro" when the pro_version boolean resource is true.
     */
    override fun magic() = "com.veltedor.photo2docx" + if (context.resources.getBoolean(R.bool.pro_version)) ".pro" else ""

    override fun extension() = WordDocument.FILE_EXTENSION
    override fun mimeType() = WordDocument.MIME_TYPE

    companion object {
        private val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss")
        /**
         * A4 in points; the landscape size swaps width and height to 842 x 595.
         */
        private val A4 = Size(595, 842)
        private val A4_LANDSCAPE = Size(A4.height, A4.width)
        private val LETTER = Size(612, 792)
        private val LETTER_LANDSCAPE = Size(LETTER.height, LETTER.width)
    }
}
