// Stand-in for Android's PDF engine (the native side of android.graphics.pdf.PdfDocument), which
// Robolectric lacks. src/test/resources/robolectric.properties installs it for every Robolectric
// run of the app, so the app's own ReceiptExporter runs unchanged. Each page's canvas draws into a
// bitmap of the page's size, in both graphics modes; what it writes is a valid PDF with one plain
// page of that size for each finished page (what was drawn is not rendered into it). It is a
// Robolectric shadow, so the pom compiles this folder with the tests, not with the app.
package com.dalsanex.ev_charger.stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Shadow of [PdfDocument] standing in for its native engine. */
@Implements(PdfDocument::class)
class PdfEngineStandIn {
    @RealObject
    private lateinit var document: PdfDocument

    /** A document handle; nothing native is behind it. */
    @Implementation
    fun nativeCreateDocument(): Long = 1

    /** Starts a page as the engine does, with a canvas that draws into a bitmap of the page's size. */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        ReflectionHelpers.callInstanceMethod<Unit>(document, "throwIfClosed")
        ReflectionHelpers.callInstanceMethod<Unit>(document, "throwIfCurrentPageNotFinished")
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
        ReflectionHelpers.setField(document, "mCurrentPage", page)
        return page
    }

    @Implementation
    fun nativeFinishPage(handle: Long) = Unit

    /** Writes a PDF with a plain page, at its size, for each page the document has finished. */
    @Implementation
    fun nativeWriteTo(handle: Long, out: OutputStream, chunk: ByteArray) {
        val pages = document.pages
        val kids = pages.indices.joinToString(" ") { "${it + 3} 0 R" }
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>") +
            pages.map { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] /Resources << >> >>" }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    @Implementation
    fun nativeClose(handle: Long) = Unit
}
