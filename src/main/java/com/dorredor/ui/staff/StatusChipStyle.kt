package com.dorredor.ui.staff

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; pairs a chip label with three colours.
 */
private data class StatusChipStyle(
    val label: String,
    val background: Color,
    val border: Color,
    val text: Color
)
