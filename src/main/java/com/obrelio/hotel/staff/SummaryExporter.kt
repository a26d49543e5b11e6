/*
 * Turns a JSON hotel summary into paged PNG or PDF files, builds share intents for them, and
 * copies the summary text to the clipboard. render first prunes the shared "hotel-summaries" cache
 * directory through cleanup. It then wraps every section into fixed-size Line records via lines,
 * splits them into pages by estimated height, and fetches an optional logo. Each page is drawn
 * onto a bitmap or a PDF page before the files are written. The returned file list feeds
 * shareIntent, whose result whatsAppIntent can retarget to a specific app.
 */
package com.obrelio.hotel.staff

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.PersistableBundle
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import androidx.core.content.FileProvider
import com.obrelio.hotel.summaryText
import com.obrelio.hotel.summarySections
import com.obrelio.hotel.text
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.JsonObject

internal object SummaryExporter {
    /**
     * Page size in pixels; MARGIN applies to both sides, so wrapped text gets 1200 - 144 = 1056 px
     * of width.
     */
    private const val WIDTH = 1200
    private const val HEIGHT = 1920
    private const val MARGIN = 72
    private val blue = Color.rgb(18, 71, 168)

    /**
     * One wrapped visual line with its drawing style; gap is the extra vertical space after it.
     */
    private data class Line(val text: String, val size: Float, val bold: Boolean, val color: Int, val gap: Int)

    /**
     * Removes files last modified more than 86,400,000 ms (24 h) ago, or every file when all is
     * true; a missing directory makes listFiles return null, so nothing happens.
     */
    fun cleanup(context: Context, all: Boolean = false) {
        val now = System.currentTimeMillis()
        File(context.cacheDir, "hotel-summaries").listFiles()
            ?.filter { all || now - it.lastModified() > 24 * 60 * 60 * 1000 }
            ?.forEach { it.delete() }
    }

    private fun lines(summary: JsonObject): List<Line> = buildList {
        val measurer = TextPaint(Paint.ANTI_ALIAS_FLAG)
        fun add(value: String, size: Float, bold: Boolean, color: Int, gap: Int) {
            // Fails with IllegalArgumentException before any layout work when a single field
            // exceeds 25,000 characters.
            require(value.length <= 25_000) { "One summary field is too large. Ask reception for an export." }
            measurer.textSize = size
            measurer.typeface = if (bold) Typeface.create("sans-serif", Typeface.BOLD) else Typeface.create("sans-serif", Typeface.NORMAL)
            // Wraps using the same size and typeface that renderText later draws with, so the
            // measured breaks match the drawn text.
            val layout = StaticLayout.Builder.obtain(value, 0, value.length, measurer, WIDTH - MARGIN * 2)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
            for (i in 0 until layout.lineCount) {
                // trimEnd drops trailing spaces or newlines at each break; only a field's last
                // line gets its own gap, and inner lines get 4.
                add(Line(value.substring(layout.getLineStart(i), layout.getLineEnd(i)).trimEnd(), size, bold, color, if (i == layout.lineCount - 1) gap else 4))
            }
        }
        for ((label, value) in summarySections(summary)) {
            add(label.uppercase(), 24f, true, blue, 8)
            // Only the "Total" value is drawn at 42f in bold; every other value uses 31f regular.
            add(value, if (label == "Total") 42f else 31f, label == "Total", Color.rgb(24, 43, 73), 24)
        }
        // Caps the combined wrapped output at 2,500 lines, checked after every section has been
        // added.
        require(size <= 2_500) { "This summary exceeds the safe mobile export size. Request a complete export from reception." }
    }

    // Only HTTPS uploads from the API host are fetched; any failure yields no logo.
    private fun hotelLogo(summary: JsonObject): Bitmap? = runCatching {
        val raw = summary.text("logoUrl")
        if (raw.isBlank()) return null
        // Relative logo paths resolve against the API base URL; absolute ones pass through
        // unchanged and must then satisfy the check below.
        val base = URI(BuildConfig.API_URL)
        val uri = base.resolve(raw)
        // Any failed require throws inside runCatching, so the caller just gets a null logo; port
        // -1 means the URL named no port.
        require(uri.scheme == "https" && uri.host == base.host && uri.userInfo == null && uri.port in setOf(-1, 443) && uri.path.startsWith("/uploads/"))
        val connection = (uri.toURL().openConnection() as HttpsURLConnection).apply {
            // With redirects off, a 3xx response fails the HTTP_OK check instead of being
            // followed.
            instanceFollowRedirects = false
            connectTimeout = 2_000
            readTimeout = 2_000
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            val bytes = connection.inputStream.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(8_192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Aborts as soon as the body would pass 2,000,000 bytes, before buffering
                        // more.
                        require(output.size() + read <= 2_000_000)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }
            // The bounds-only pass reads dimensions without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth in 1..8_192 && bounds.outHeight in 1..8_192)
            var sample = 1
            // Halves until the longer side fits 512 px. For example, 3000x2000 gives 3000, 1500,
            // 750, 375, so the sample is 8.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    fun render(context: Context, summary: JsonObject, format: String): List<File> {
        require(format == "png" || format == "pdf")
        val started = SystemClock.elapsedRealtime()
        cleanup(context)
        val dir = File(context.cacheDir, "hotel-summaries")
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        check(dir.mkdirs() || dir.isDirectory)
        // One random stamp per render keeps this call's files apart from earlier exports in the
        // shared directory.
        val stamp = UUID.randomUUID().toString()
        val files = mutableListOf<File>()
        val all = lines(summary)
        val pages = mutableListOf<MutableList<Line>>()
        var page = mutableListOf<Line>()
        val top = 190f
        var y = 0f
        for (line in all) {
            // The estimate 1.5 x size + gap equals the drawing advance of 1.2 + 0.3 x size + gap.
            // A 31f value line with gap 24 takes 70.5. The 1520 budget from top 190 ends near
            // 1710, above the divider at 1770.
            val height = line.size * 1.5f + line.gap
            // A line taller than the budget still goes onto an empty page, so pagination always
            // makes progress.
            if (y + height > 1520f && page.isNotEmpty()) {
                pages.add(page)
                page = mutableListOf()
                y = 0f
            }
            page.add(line)
            y += height
        }
        if (page.isNotEmpty()) pages.add(page)
        // Allows at most 100 pages.
        require(pages.size in 1..100) { "This summary is too large to share from this phone." }
        // The logo fetch runs synchronously, so render can block for the connect and read
        // timeouts.
        val logo = hotelLogo(summary)
        val badgeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.dq_brand_icon)
        // A non-null document selects the PDF path; otherwise each page gets its own bitmap.
        val document = if (format == "pdf") PdfDocument() else null
        try {
            pages.forEachIndexed { pageIndex, pageLines ->
                val pdfPage = document?.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageIndex + 1).create())
                val bitmap = if (pdfPage == null) Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888) else null
                val graphics = pdfPage?.canvas ?: Canvas(bitmap!!)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                graphics.drawColor(Color.WHITE)
                paint.color = blue
                graphics.drawRect(0f, 0f, WIDTH.toFloat(), 14f, paint)
                badgeIcon?.let { graphics.drawBitmap(it, null, Rect(MARGIN, 48, MARGIN + 76, 124), paint) }
                renderText(paint, graphics, "ObreLio", 172f, 86f, 34f, true, blue)
                renderText(paint, graphics, summary.text("title"), 172f, 126f, 27f)
                renderText(paint, graphics, "${pageIndex + 1} / ${pages.size}", WIDTH - 172f, 90f, 24f)
                logo?.let { graphics.drawBitmap(it, null, Rect(WIDTH - MARGIN - 76, 104, WIDTH - MARGIN, 180), paint) }
                var cursor = top
                pageLines.forEach { line ->
                    cursor += line.size * 1.2f
                    renderText(paint, graphics, line.text, MARGIN.toFloat(), cursor, line.size, line.bold, line.color)
                    cursor += line.size * .3f + line.gap
                }
                paint.color = Color.rgb(222, 231, 245)
                graphics.drawRect(MARGIN.toFloat(), HEIGHT - 150f, WIDTH - MARGIN.toFloat(), HEIGHT - 148f, paint)
                renderText(paint, graphics, "Generated by ObreLio", MARGIN.toFloat(), HEIGHT - 108f, 24f, true, blue)
                renderText(paint, graphics, "Summary only — not a tax invoice. PMS entry is manual.", MARGIN.toFloat(), HEIGHT - 65f, 23f)
                if (document != null) {
                    document.finishPage(pdfPage)
                } else {
                    val output = File(dir, "ObreLio-$stamp-${pageIndex + 1}.png")
                    files += output
                    // A PNG is written and its bitmap recycled per page, so only one page bitmap
                    // is held at a time.
                    FileOutputStream(output).use { check(bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                    bitmap!!.recycle()
                }
            }
            // The PDF is written once, after every page has been finished.
            if (document != null) {
                val output = File(dir, "ObreLio-$stamp.pdf")
                files += output
                FileOutputStream(output).use { document.writeTo(it) }
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            val bytes = files.sumOf { it.length() }
            Log.i("ObreLioSummary", "format=$format pages=${pages.size} ms=$elapsed bytes=$bytes")
        } catch (error: Throwable) {
            files.forEach { it.delete() }
            throw error
        } finally {
            document?.close()
            badgeIcon?.recycle()
            logo?.recycle()
        }
        return files
    }

    /**
     * Mutates the shared paint's size, color and typeface on every call; y is the text baseline.
     */
    private fun renderText(paint: Paint, graphics: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean = false, color: Int = Color.rgb(24, 43, 73)) {
        paint.textSize = size
        paint.color = color
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        graphics.drawText(value, x, y, paint)
    }

    fun shareIntent(context: Context, files: List<File>, format: String): Intent {
        require(files.isNotEmpty())
        // The content URI authority is the package name plus ".summaries".
        val uris = files.map { FileProvider.getUriForFile(context, context.packageName + ".summaries", it) }
        val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            type = if (format == "pdf") "application/pdf" else "image/png"
            if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris.first())
            else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            // Putting every URI into the ClipData makes FLAG_GRANT_READ_URI_PERMISSION cover all
            // attached files, not just the first.
            val clip = ClipData.newUri(context.contentResolver, "ObreLio summary", uris.first())
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            clipData = clip
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return intent
    }

    /**
     * Tries the two packages in order on a copy of send, and returns the first that resolves to an
     * activity, or null if neither does.
     */
    fun whatsAppIntent(context: Context, send: Intent): Intent? =
        listOf("com.whatsapp", "com.whatsapp.w4b").firstNotNullOfOrNull { app ->
            Intent(send).setPackage(app).takeIf { context.packageManager.resolveActivity(it, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) != null }
        }

    fun copy(context: Context, summary: JsonObject) {
        val manager = context.getSystemService(ClipboardManager::class.java)
        val clip = ClipData.newPlainText("ObreLio summary", summaryText(summary))
        // The clip is marked sensitive only on API 33+ when either field holds the exact string
        // "true".
        if (Build.VERSION.SDK_INT >= 33 && (summary.text("containsGuest") == "true" || summary.text("requiresPrivacyReview") == "true")) {
            clip.description.extras = PersistableBundle().apply { putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
        manager.setPrimaryClip(clip)
    }
}
