/*
 * Groups the five colours used to draw an order table.
 */
package com.dorredor.ui.orders

import androidx.compose.ui.graphics.Color

data class OrderTableColors(
    val header: Color,
    val text: Color,
    val muted: Color,
    val divider: Color,
    val total: Color
)
