/*
 * Animates a scroll state forward by one category tile width, converted to whole pixels for the
 * given density.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density

internal suspend fun scrollForwardOneStep(density: Density, scrollState: ScrollState) {
    val step = with(density) { CategoryTileWidth.roundToPx() }
    // Clamping to maxValue keeps the target within range.
    val target = (scrollState.value + step).coerceAtMost(scrollState.maxValue)
    scrollState.animateScrollTo(target)
}
