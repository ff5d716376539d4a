/*
 * Two helpers over BitmapFactory. decodeBounds reads only the image header into the caller's
 * Options, and decodeScaled decodes every pixel and then shrinks the result with filtering.
 */
package effect

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Decodes the image bytes that the plugin is given.
 */
object BitmapDecoder {
    /**
     * Fills options.outWidth and options.outHeight without decoding pixels.
     */
    fun decodeBounds(bytes: ByteArray, options: BitmapFactory.Options) {
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Reset so that the same Options object can be used for a full pixel decode afterwards.
        options.inJustDecodeBounds = false
    }

    /**
     * Decodes the image, scaled so that its longer side is at most maxSide, aspect kept. Smaller
     * images stay as they are.
     */
    fun decodeScaled(bytes: ByteArray, maxSide: Int): Bitmap {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val longer = max(bitmap.width, bitmap.height)
        // An image whose longer side equals maxSide is returned as decoded, with no scaled copy.
        if (longer <= maxSide) {
            return bitmap
        }
        // Example: a 2000x1000 image with maxSide 500 gives a scale of 0.25 and a 500x250 result,
        // both sides rounded.
        val scale = maxSide.toFloat() / longer
        return Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true
        )
    }
}
