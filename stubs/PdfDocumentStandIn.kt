package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no native PDF writer (its PdfDocument is closed from the start). For tests only:
 * each page is a raster canvas over a bitmap, so the app's drawing runs as on a phone, and the
 * written file is a bare PDF skeleton naming the page count. Use with @Config(shadows = [...]).
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Bitmap>()

    @Implementation protected fun nativeCreateDocument(): Long = 1L

    @Implementation protected fun nativeFinishPage(document: Long) { pages += started.removeAt(0) }

    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write("%PDF-1.4\n% ${pages.size} page(s) drawn by the Robolectric stand-in\n%%EOF\n".toByteArray())
    }

    @Implementation protected fun nativeClose(document: Long) { pages.forEach(Bitmap::recycle); pages.clear() }

    companion object {
        private val started = mutableListOf<Bitmap>()

        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { started += it }
            return Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType).apply { isAccessible = true }
                .invoke(null, bitmap.javaClass.getMethod("getNativeInstance").invoke(bitmap)) as Long
        }
    }
}
