/*
 * Provides the card used on office pages: a full-width column clipped and outlined with one 12dp
 * rounded shape, filled with the surface colour, with 4dp between children.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddSurface

/**
 * Full-width surface card with a thin border; the content is laid out in a column.
 */
@Composable
fun OfficeBorderedCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // One shape serves both clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, PddBorder, shape)
            .background(PddSurface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content
    )
}

