package com.dorredor.ui.management

import androidx.compose.ui.graphics.Color
import com.dorredor.ui.theme.PddText

/**
 * One line of a kitchen stats table: label and subtitle on the left, the count on the right.
 */
data class KitchenStatRow(
    val label: String,
    val subtitle: String,
    val count: Int,
    val valueColor: Color = PddText
)
