/*
 * Builds a Word document with Apache POI, one centred picture per paragraph, on pages of a chosen
 * size. start must be called first. It creates the XWPFDocument, writes the page size and equal
 * margins into the body's section properties, and keeps the page size for sizing images. Each
 * writeImageScaled call compresses the image, bounds it to the area inside the margins, and can
 * add a page break after it. finish then writes the document to the output file's stream.
 */
package com.veltedor.photo2docx

import android.content.Context
import android.util.Size

import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.ex.scale

import java.math.BigInteger

import kotlin.math.min

import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.Document
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument

class WordDocument {
    private lateinit var document: XWPFDocument
    private lateinit var pageSizePoints: Size // pt

    /**
     * Subtracts the margin from both sides of each axis; A4 at 595 x 842 pt gives 507 x 754 pt.
     */
    private fun pageSizeWithMarginPoints(): Size {
        val width = pageSizePoints.width - 2 * MARGIN_POINTS
        val height = pageSizePoints.height - 2 * MARGIN_POINTS
        return Size(width, height)
    }

    private fun portrait() = pageSizePoints.width < pageSizePoints.height

    /**
     * Calling this again discards any document built so far.
     */
    fun start(pageSizePoints: Size) {
        document = XWPFDocument()

        // the body needs section properties with a page size
        val ctDocument = document.document
        val body = ctDocument.body
        if (!body.isSetSectPr) {
            body.addNewSectPr()
        }
        val section = body.sectPr
        if (!section.isSetPgSz) {
            section.addNewPgSz()
        }

        // page margin, in twips
        section.addNewPgMar()
        section.pgMar.apply {
            // OOXML stores margins in twips, 20 per point, so 44 pt becomes 880.
            left = BigInteger.valueOf(20L * MARGIN_POINTS)
            right = BigInteger.valueOf(20L * MARGIN_POINTS)
            top = BigInteger.valueOf(20L * MARGIN_POINTS)
            bottom = BigInteger.valueOf(20L * MARGIN_POINTS)
        }

        // page size
        this.pageSizePoints = pageSizePoints
        section.pgSz.apply {
            // For A4 portrait this is 595 × 20 = 11900 wide and 842 × 20 = 16840 high.
            w = BigInteger.valueOf(20L * pageSizePoints.width) // in twips
            h = BigInteger.valueOf(20L * pageSizePoints.height) // in twips
        }
    }

    fun writeImageScaled(input: ImageBytes, optimize: Boolean, pageBreak: Boolean = false) =
        writeImage(input.compress(optimize), pageBreak)

    private fun writeImage(pic: ImageBytes, pageBreak: Boolean = false) {
        // POI converts at 96 px per 72 pt, so the A4 printable area is about 676 x 1005 px.
        val pageSizePixels = Size(
            Units.pointsToPixel(pageSizeWithMarginPoints().width.toDouble()),
            Units.pointsToPixel(pageSizeWithMarginPoints().height.toDouble())
        )

        val paragraph = document.createParagraph()
        paragraph.alignment = ParagraphAlignment.CENTER
        val run = paragraph.createRun()
        // Passes one bound, the smaller printable side (about 676 px for A4 portrait), so the same
        // limit holds on both axes.
        val scaledPic = pic.size().scale(min(pageSizePixels.width, pageSizePixels.height))

        // use closes the byte stream once POI has read the picture.
        pic.byteArray.inputStream().use {
            // The bytes are always declared as JPEG. Sizes go to POI as EMU, 9525 per pixel.
            run.addPicture(
                it,
                Document.PICTURE_TYPE_JPEG,
                "image",
                Units.pixelToEMU(scaledPic.width),
                Units.pixelToEMU(scaledPic.height)
            )
        }

        // The break sits in the same run after the picture, so the next paragraph starts on a new
        // page.
        if (pageBreak) run.addBreak(BreakType.PAGE)
    }

    /**
     * use closes the output stream even if writing throws.
     */
    fun finish(context: Context, outFile: OutputFile) = outFile.outStream(context).use { document.write(it) }

    companion object {
        /**
         * Applied on all four sides; also used to shrink the image area.
         */
        private const val MARGIN_POINTS = 44

        const val MIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val FILE_EXTENSION = "docx"

        private const val MAX_IMAGE_SIZE_PX = 2500
    }
}
