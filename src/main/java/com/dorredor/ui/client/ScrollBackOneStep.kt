/*
 * Animates a scroll state back by one category tile width, converted to whole pixels for the given
 * density.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density

internal suspend fun scrollBackOneStep(density: Density, scrollState: ScrollState) {
    val step = with(density) { CategoryTileWidth.roundToPx() }
    // Clamping keeps the target at zero or above.
    val target = (scrollState.value - step).coerceAtLeast(0)
    scrollState.animateScrollTo(target)
}
