package com.dorredor.ui.staff

import androidx.compose.ui.graphics.Color

/**
 * Internal to the module; pairs a chip label with three colours.
 */
internal data class StatusChipStyle(
    val label: String,
    val background: Color,
    val border: Color,
    val text: Color
)
