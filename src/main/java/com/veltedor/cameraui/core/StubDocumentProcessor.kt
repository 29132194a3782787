/*
 * Implements DocumentProcessor without producing output: every create overload returns without
 * writing to outFile, and the format queries return fixed "stub" values, with makeFileName
 * ignoring its name argument.
 */
package com.veltedor.cameraui.core

import android.content.Context
import java.io.File

class StubDocumentProcessor(context: Context) : DocumentProcessor {
    override fun create(picFiles: List<File>, outFile: OutputFile, opt: DocumentProcessor.Options) {}
    override fun create(picFile: File, outFile: OutputFile, opt: DocumentProcessor.Options) {}
    override fun create(
        pic: ImageBytes,
        rotation: Float,
        outFile: OutputFile,
        opt: DocumentProcessor.Options,
    ) {
    }

    override fun mimeType() = "stub/stub"
    override fun magic() = "stub"
    override fun extension() = "stub"
    override fun makeFileName(name: String?) = FileName("stub", "stub")
}
