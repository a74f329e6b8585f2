package com.sytezo.frameworks.utilities

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup

/**
 * Utility class for adjusting the layout of round screens.
 */
class RoundScreenUtil {

    companion object {
        /**
         * The tag used for logging purposes.
         */
        val TAG: String = RoundScreenUtil::class.java.name
        /**
         * Default inset as a fraction of screen width in pixels: on a 454 px wide screen it gives
         * 66 px.
         */
        private const val FACTOR = 0.146467f

        /**
         * Adjusts the layout of the given view to account for round screens.
         * Applies padding to the top, bottom, left, and right sides of the view.
         *
         * @param context The context to use for obtaining screen dimensions.
         * @param child The view to adjust.
         * @param topBottomFactor The factor to use for calculating the top and bottom padding.
         * @param leftRightFactor The factor to use for calculating the left and right padding.
         */
        fun adjustInset(context: Context, child: View, topBottomFactor: Float = FACTOR, leftRightFactor: Float = FACTOR) {
            // On non-round screens nothing happens, and any existing padding is kept.
            if (context.resources.configuration.isScreenRound) {
                // Vertical padding also scales with width, not height.
                val topBottomSize = (topBottomFactor * (context.resources.displayMetrics.widthPixels)).toInt()
                val sideSize = (leftRightFactor * (context.resources.displayMetrics.widthPixels)).toInt()
                // Top gets half the computed size and bottom the full size: 66 px yields top 33,
                // bottom 66.
                child.setPadding(sideSize, topBottomSize / 2, sideSize, topBottomSize)
            }
        }

        /**
         * Adjusts the layout of the given view to account for round screens.
         * Applies padding to the top, right, bottom, and left sides of the view.
         *
         * @param context The context to use for obtaining screen dimensions.
         * @param child The view to adjust.
         * @param topFactor The factor to use for calculating the top padding.
         * @param leftRightFactor The factor to use for calculating the left and right padding.
         * @param bottomFactor The factor to use for calculating the bottom padding.
         */
        fun adjustInset(context: Context, child: View, topFactor: Float = FACTOR, leftRightFactor: Float = FACTOR,
                        bottomFactor: Float = FACTOR) {
            if (context.resources.configuration.isScreenRound) {
                val topSize = (topFactor * (context.resources.displayMetrics.widthPixels)).toInt()
                val bottomSize = (bottomFactor * (context.resources.displayMetrics.widthPixels)).toInt()
                val sideSize = (leftRightFactor * (context.resources.displayMetrics.widthPixels)).toInt()
                // topFactor is halved as in the other overload, so equal factors still leave the
                // top inset half the bottom.
                child.setPadding(sideSize, topSize / 2, sideSize, bottomSize)
            }
        }

        /**
         * This function adjusts the margins of a View on a round screen.
         * The left and right margins are derived from the screen width and the given factor,
         * the top and bottom margins from the given dp values.
         *
         * @param context The Context for where the function is called from.
         * @param child The View object to be adjusted.
         * @param topDp The top margin in dp.
         * @param bottomDp The bottom margin in dp.
         * @param factor The factor to use for calculating the left and right margins.
         */
        fun boxConstrainLeftRightMargins(context: Context, child: ViewGroup, topDp: Float, bottomDp: Float, factor: Float = FACTOR) {
            if (context.resources.configuration.isScreenRound) {
                // Side margins scale with screen width, while top and bottom follow the dp values
                // and density.
                val sideSize = (factor * (context.resources.displayMetrics.widthPixels)).toInt()
                val layoutParams = child.layoutParams
                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    // Apply the same margin to the left and right sides
                    layoutParams.setMargins(sideSize, DensityUtil.getSizeInPixel(context, topDp),
                        sideSize, DensityUtil.getSizeInPixel(context, bottomDp))
                    // Reassigning the params makes the view lay out again, so the changed margins
                    // take effect.
                    child.layoutParams = layoutParams
                } else {
                    // Margins stay unchanged in this case; only a debug log records it.
                    Log.d(TAG, "layoutParams is not a ViewGroup.MarginLayoutParams")
                }
            }
        }
    }
}
