package com.dorredor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorredor.ui.theme.PddBorderSubtle
import com.dorredor.ui.theme.PddSurface

/**
 * Rounded, bordered card. With [onClick] the whole card is the tap target.
 */
@Composable
fun PddSurfaceCard(
    modifier: Modifier = Modifier,
    containerColor: Color = PddSurface,
    borderColor: Color = PddBorderSubtle,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    // Same order as the other cards: clip before background and clickable, padding inside the
    // touch target.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor)
            .border(1.dp, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp)
    ) {
        content()
    }
}
