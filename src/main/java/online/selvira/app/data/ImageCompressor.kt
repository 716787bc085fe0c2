package online.selvira.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** Turns a picked image into a JPEG small enough to upload. */
object ImageCompressor {
    private const val MAX_SIDE = 1600

    fun compress(context: Context, uri: Uri): ByteArray {
        // A null stream and a stream that does not decode as an image both end in this exception.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalStateException("Could not read selected image.")
        val longest = maxOf(bitmap.width, bitmap.height)
        // Only a large image is scaled down; its aspect ratio is kept.
        val scaled = if (longest > MAX_SIDE) {
            // Example: 4000×3000 gives f = 0.4, so the result is 1600×1200. An image of at most
            // 1600 on its longest side is not scaled.
            val f = MAX_SIDE.toFloat() / longest
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt().coerceAtLeast(1), (bitmap.height * f).toInt().coerceAtLeast(1), true)
        } else bitmap
        // JPEG quality is 82 on a scale of 0 to 100.
        return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    }
}
