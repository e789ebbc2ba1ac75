package com.dalsanex.ev_charger.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.dalsanex.ev_charger.R
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Save a charge receipt to the user's Downloads folder as a PDF (text-based,
 * tiny).
 *
 * Layout: "ChargeHub" header → total → price rows → card → stats →
 * per-card payments → footer. No images.
 *
 * All text comes fully-formed from upstream in [ReceiptData]; this layout is
 * dumb/pure.
 */
object ReceiptExporter {

    /** Fixed PDF width; the height grows to fit what actually has text. */
    const val PAGE_WIDTH = 384

    /** @param data pre-rendered receipt */
    fun download(context: Context, data: ReceiptData) {
        try {
            val bytes = buildPdf(data)
            // MediaStore.Downloads and IS_PENDING need API 29. Older devices get a share sheet and
            // no saved toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToDownloads(context, data.fileName, bytes)
                Toast.makeText(context, R.string.receipt_saved, Toast.LENGTH_LONG).show()
            } else shareLegacy(context, data.fileName, bytes)
        } catch (_: Exception) {
            // Also catches the error() calls in saveToDownloads.
            Toast.makeText(context, R.string.receipt_save_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // ── PDF (PdfDocument / android.graphics.pdf — built-in, no library) ────

    private const val LINE = 22       // row height (pt)
    private const val MIN_HEIGHT = 560 // smallest page height
    private const val PAYMENT_ROW = 18 // denser line for per-card balances

    /**
     * Page height for the content. Sums the row heights (including per-card
     * payment items) plus padding, clamped to a minimum.
     */
    internal fun pageHeight(d: ReceiptData): Int {
        val rows = d.lines.size * LINE                          // price rows
        // Matches the card line advance of LINE + 14 in buildPdf.
        val cardRow = if (d.card.isNotBlank()) LINE + 14 else 0 // card line
        val cardLines = if (d.cardLines.isEmpty()) 0
        else d.cardLines.size * LINE + 12                       // -2 before, +14 after
        val stats = (d.stats.size * LINE) + 10                  // + divider gap
        val payments = d.payments.sumOf { it.second.size * PAYMENT_ROW + 54 } // 20 + LINE + 12
        val footer = if (d.footer.isNotBlank()) LINE + 8 else 0
        // Must mirror every y step in buildPdf, or text runs off the page or leaves a gap. 202 is
        // the fixed part: header 44+22+16+40+22 = 144, plus 26 after the top divider and 6+26
        // around the second. The final 32 is bottom padding. Example: 1 price row, 2 stats,
        // nothing else gives 202+22+54+32 = 310, raised to 560.
        return maxOf(MIN_HEIGHT, 202 + rows + cardRow + cardLines + stats + payments + footer + 32)
    }

    private fun buildPdf(d: ReceiptData): ByteArray {
        val W = PAGE_WIDTH; val H = pageHeight(d)
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, 1).create())
        val c = page.canvas

        val textColor = Color.parseColor("#18211D"); val muted = Color.parseColor("#586269")
        val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        fun p(sz: Float, color: Int, tf: Typeface = Typeface.DEFAULT, align: Paint.Align = Paint.Align.LEFT) =
            Paint().apply { isAntiAlias = true; textSize = sz; this.color = color; typeface = tf; textAlign = align }
        val pTitle = p(18f, textColor, bold); val pSmall = p(12f, muted); val pText = p(12f, textColor)
        val pBold = p(12f, textColor, bold, Paint.Align.LEFT)
        val pRight = p(12f, textColor, Typeface.DEFAULT, Paint.Align.RIGHT)
        val pLabel = p(11f, muted); val pLabelR = p(11f, textColor, Typeface.DEFAULT, Paint.Align.RIGHT)
        val pBig = p(30f, textColor, bold, Paint.Align.CENTER)
        val pLine = Paint().apply { color = Color.parseColor("#22000000"); strokeWidth = 1f }

        // y is the text baseline. row and rowWithLabelPaint move it down by LINE after each row, so
        // the draw order sets the layout.
        var y = 44f
        c.drawText("ChargeHub", 28f, y, pTitle); y += 22f
        c.drawText(d.station, 28f, y, pSmall); y += 16f
        c.drawText(d.dateLine, 28f, y, pSmall); y += 40f
        c.drawText(d.total, W / 2f, y, pBig); y += 22f

        fun row(label: String, value: String) {
            c.drawText(label, 28f, y, pText); c.drawText(value, W - 28f, y, pRight); y += LINE
        }
        c.drawLine(28f, y, W - 28f, y, pLine); y += 26f
        d.lines.forEach { (l, v) -> row(l, v) }
        y += 6f; c.drawLine(28f, y, W - 28f, y, pLine); y += 26f

        /** label in the given paint, value right-aligned */
        fun rowWithLabelPaint(label: String, value: String, paint: Paint) {
            c.drawText(label, 28f, y, paint)
            c.drawText(value, W - 28f, y, pRight); y += LINE
        }
        if (d.card.isNotBlank()) { c.drawText(d.card, 28f, y, pText); y += LINE + 14f }
        if (d.cardLines.isNotEmpty()) {
            // Starts 2pt higher, then adds 14 after the block.
            y -= 2f
            d.cardLines.forEach { (l, v) ->
                c.drawText(l, 28f, y, pText)
                // A blank value leaves the row as a label only, but it still takes a full LINE.
                if (v.isNotBlank()) c.drawText(v, W - 28f, y, pRight)
                y += LINE
            }
            y += 14f
        }
        d.stats.forEach { (l, v) -> rowWithLabelPaint(l, v, pSmall) }
        y += 10f
        // per-card ending balances: one block per payment card
        d.payments.forEach { (title, items) ->
            c.drawLine(28f, y, W - 28f, y, pLine); y += 20f
            c.drawText(title, 28f, y, pBold); y += LINE
            items.forEach { (label, amount) ->
                c.drawText(label, 28f, y, pLabel)
                c.drawText(amount, W - 28f, y, pLabelR); y += PAYMENT_ROW
            }
            y += 12f
        }

        // Drawn 10pt under the last row without moving y, so nothing may be drawn after it.
        if (d.footer.isNotBlank()) c.drawText(d.footer, 28f, y + 10f, pSmall)

        // The page must be finished before writeTo, and close releases the document.
        doc.finishPage(page)
        val out = ByteArrayOutputStream(); doc.writeTo(out); doc.close()
        return out.toByteArray()
    }

    // ── save to Downloads ──────────────────────────────────────────────────

    private fun saveToDownloads(ctx: Context, name: String, bytes: ByteArray) {
        val cr = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("MediaStore insert failed")
        cr.openOutputStream(uri)?.use { it.write(bytes) } ?: error("openOutputStream failed")
        cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    }

    // ── Android 9 and below: app cache + share intent ──────────────────────

    private fun shareLegacy(ctx: Context, name: String, bytes: ByteArray) {
        val dir = File(ctx.cacheDir, "receipts").apply { mkdirs() }
        val f = File(dir, name)
        f.outputStream().use { it.write(bytes) }
        // The authority must match a FileProvider that exposes cacheDir/receipts, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(Intent.createChooser(share, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
