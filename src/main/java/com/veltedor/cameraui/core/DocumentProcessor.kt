/*
 * Declares how pictures become one document file: three create overloads take picture files or
 * in-memory bytes with a rotation, and write to an OutputFile using Options. The remaining methods
 * describe the format's MIME type, magic, extension and file names.
 */
package com.veltedor.cameraui.core

import android.content.Context
import java.io.File

interface DocumentProcessor {
    fun create(picFiles: List<File>, outFile: OutputFile, opt: Options)
    fun create(picFile: File, outFile: OutputFile, opt: Options)
    fun create(pic: ImageBytes, rotation: Float, outFile: OutputFile, opt: Options)

    fun mimeType(): String
    fun magic(): String
    fun extension(): String
    fun makeFileName(name: String? = null): FileName

    /**
     * portraitDocument is copied into portrait at construction; only optimizeImages and footer are
     * constructor properties.
     */
    class Options(portraitDocument: Boolean, val optimizeImages: Boolean, val footer: String) {
        val portrait = portraitDocument
    }

    /**
     * Each call builds a new instance. The named class needs a public constructor taking a
     * Context, and the result must cast to DocumentProcessor.
     */
    companion object {
        // the processor class is named by the app's resources
        fun instance(context: Context): DocumentProcessor =
            Class.forName(ConfigController.instance(context).documentProcessorClass())
                .getConstructor(Context::class.java)
                .newInstance(context.applicationContext) as DocumentProcessor
    }
}
