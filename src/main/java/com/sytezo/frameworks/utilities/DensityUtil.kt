package com.sytezo.frameworks.utilities

import android.content.Context

/**
 * This class provides utility functions for working with screen density and converting
 * density-independent pixels (dp) to actual pixels (px).
 */
class DensityUtil {
    /**
     * Converted values are truncated toward zero, not rounded: 10.5 dp at density 1.5 gives 15.75,
     * returned as 15 px. Negative dp values give negative pixels.
     */
    companion object {
        /**
         * Converts a density-independent pixel value (dp) to an actual pixel value (px)
         * based on the given context.
         *
         * @param context The context to get the screen density from.
         * @param dpValue The density-independent pixel value to be converted.
         * @return The corresponding value in actual pixels.
         */
        fun getSizeInPixel(context: Context, dpValue: Float): Int {
            // Get the screen density from the given context
            val density = context.resources.displayMetrics.density
            // Multiply the dp value by the screen density and cast it to an Int
            return (dpValue * density).toInt()
        }
    }
}
