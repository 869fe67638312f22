/*
 * Rotates a bitmap by a fixed angle as a Coil transformation, with the angle in the cache key.
 */
package com.quadavan.blackscreenrefreshattention

import android.graphics.Bitmap
import android.graphics.Matrix
import coil.size.Size
import coil.transform.Transformation

class RotateTransformation(private val degrees: Float) : Transformation {
    override val cacheKey: String = "rotation:$degrees"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Zero degrees returns the input bitmap itself, with no copy.
        if (degrees == 0f) return input
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(input, 0, 0, input.width, input.height, matrix, true)
    }
}
