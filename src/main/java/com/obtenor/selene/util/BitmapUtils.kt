/*
 * Loads, caches and reshapes bitmaps. Helpers size images against the GL maximum texture size,
 * fetch bitmaps from URLs or assets, and build solid or flipped images. URL loads share one disk
 * cache keyed by the URL string. The resize and flip helpers recycle their input, so callers must
 * use only the returned bitmap.
 */
package com.obtenor.selene.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.obtenor.androidcommons.util.DiskCache
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.Vector2D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.io.IOException
import java.net.URL

object BitmapUtils {
    /**
     * When the maximum texture width is below this value, decodeOptionsForPhone halves the decode
     * size.
     */
    private const val IMG_THRESHOLD = 6000
    /**
     * Shrinks the resize target to 80% of the fitted size.
     */
    private const val FUDGE = 0.8f

    private val logger = Logger(BitmapUtils::class.java)

    private val diskCache = DiskCache("BitmapUtils")

    // If the image is larger than what fits inside the max texture size, scale it down to fit,
    // shrunk further by the fudge factor, and recycle the original.
    fun resizeBitmapIfNeeded(originalBitmap: Bitmap): Bitmap {
        val maxTextureSize = GLUtils.getmaxTextureSize()
        val targetImageSize = ViewUtils.getLargestDimenThatWillFitInRectWithAspectRatio(
                Vector2D(maxTextureSize.width.toDouble(), maxTextureSize.height.toDouble()),
                (originalBitmap.width.toDouble() / originalBitmap.height.toDouble())
        )

        if (originalBitmap.width > targetImageSize.x() || originalBitmap.height > targetImageSize.y()) {
            // Example: a fitted target of 4096x2048 becomes 3276x1638 after FUDGE and truncation.
            // Passing false turns off bilinear filtering.
            val resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, (targetImageSize.x() * FUDGE).toInt(), (targetImageSize.y() * FUDGE).toInt(), false)
            // Only the resize path recycles the input; otherwise the same instance comes back.
            originalBitmap.recycle()
            return resizedBitmap
        } else {
            return originalBitmap
        }
    }

    fun decodeOptionsForPhone(): BitmapFactory.Options {
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = 1

        val maxTextureSize = GLUtils.getmaxTextureSize()
        if (maxTextureSize.width < IMG_THRESHOLD) {
            // A sample size of 2 decodes at half the width and half the height.
            decodeOptions.inSampleSize = 2
        }

        return decodeOptions
    }

    fun getCachedPublicBitmapFromURL(url: String): Bitmap? {
        // Returns null when the URL has never been cached.
        return if (diskCache.containsKey(url)) diskCache.get(url) else null
    }

    fun loadPublicBitmapFromURL(coroutineScope: CoroutineScope, url: String): Deferred<Bitmap?> =

            coroutineScope.async(Dispatchers.IO) {
                // A cache hit returns without any network access.
                if (diskCache.containsKey(url)) {
                    return@async diskCache.get(url)
                } else {
                    try {
                        val inputStream = URL(url).openConnection().getInputStream()
                        // decodeStream yields null for undecodable data, and null is not cached,
                        // so a later call retries the download.
                        val loadedBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                        loadedBitmap?.let {
                            it.setHasAlpha(true)
                            diskCache.put(url, it)
                        }
                        return@async loadedBitmap
                    } catch (e: IOException) {
                        logger.e("No internet? ", e)
                        return@async null
                    }
                }
            }

    fun getBitmapFromAsset(context: Context, filePath: String): Bitmap? {
        val assetManager = context.getAssets()
        return try {
            val inputStream = assetManager.open(filePath)
            // A missing asset throws IOException, which becomes null; use closes the stream either
            // way.
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    fun createImageOfSingleColor(width: Int, height: Int, color: Int): Bitmap {
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        val paint = Paint()
        paint.color = color
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        return image
    }

    // Returns a vertically mirrored copy and recycles the source bitmap.
    fun verticallyFlipBitmap(renderedBitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        // Scaling y by -1 about the centre mirrors the image top to bottom without shifting it.
        matrix.postScale(1f, -1f, renderedBitmap.width / 2f, renderedBitmap.height / 2f)
        val flippedBitmap = Bitmap.createBitmap(renderedBitmap, 0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight(), matrix, true)
        renderedBitmap.recycle()
        return flippedBitmap
    }
}
