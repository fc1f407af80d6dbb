/*
 * Renders an order status as a rounded, tinted text pill for staff screens. statusChipStyle maps
 * each OrderStatus to a label and three colours built from one theme colour, and
 * StaffOrderStatusChip applies the label, background tint and text colour to a single Text.
 */
package com.dorredor.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorredor.data.model.OrderStatus
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddInfo
import com.dorredor.ui.theme.PddPrimary
import com.dorredor.ui.theme.PddPrimaryLight
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddWarning

/**
 * The modifier order matters. Clipping to the 20 dp rounded shape before background keeps the tint
 * inside the pill, and padding after background lets the tint also cover the padded space around
 * the label.
 */
@Composable
fun StaffOrderStatusChip(status: OrderStatus, modifier: Modifier = Modifier) {
    val (label, bg, _, text) = statusChipStyle(status)
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = text,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Most branches take one theme colour at 15% alpha for the background, at 45% alpha for the third
 * value, and at full strength for text. PENDING and RECEIVED differ: they tint the background with
 * PddPrimary but take the other two values from PddPrimaryLight.
 */
private fun statusChipStyle(status: OrderStatus): StatusChipStyle = when (status) {
    OrderStatus.PENDING -> StatusChipStyle(
        "New",
        PddPrimary.copy(alpha = 0.15f),
        PddPrimaryLight.copy(alpha = 0.45f),
        PddPrimaryLight,
    )
    OrderStatus.RECEIVED -> StatusChipStyle(
        "Received",
        PddPrimary.copy(alpha = 0.15f),
        PddPrimaryLight.copy(alpha = 0.45f),
        PddPrimaryLight,
    )
    OrderStatus.PREPARING -> StatusChipStyle(
        "Processing",
        PddWarning.copy(alpha = 0.15f),
        PddWarning.copy(alpha = 0.45f),
        PddWarning,
    )
    OrderStatus.READY -> StatusChipStyle(
        "Ready",
        PddSuccess.copy(alpha = 0.15f),
        PddSuccess.copy(alpha = 0.45f),
        PddSuccess,
    )
    OrderStatus.ASSIGNED -> StatusChipStyle(
        "Awaiting pickup",
        PddInfo.copy(alpha = 0.15f),
        PddInfo.copy(alpha = 0.45f),
        PddInfo,
    )
    // Statuses grouped in one branch share colours but keep their own text, which comes from
    // staffDisplayLabel rather than a fixed string.
    OrderStatus.PICKED_UP, OrderStatus.EN_ROUTE -> StatusChipStyle(
        status.staffDisplayLabel(),
        PddInfo.copy(alpha = 0.15f),
        PddInfo.copy(alpha = 0.45f),
        PddInfo,
    )
    OrderStatus.DELIVERED, OrderStatus.COMPLETED -> StatusChipStyle(
        status.staffDisplayLabel(),
        PddSuccess.copy(alpha = 0.15f),
        PddSuccess.copy(alpha = 0.45f),
        PddSuccess,
    )
    OrderStatus.CANCELLED, OrderStatus.DELIVERY_FAILED -> StatusChipStyle(
        status.staffDisplayLabel(),
        PddError.copy(alpha = 0.15f),
        PddError.copy(alpha = 0.45f),
        PddError,
    )
    // UNAVAILABLE and TRY_LATER reuse the warning colours of PREPARING.
    OrderStatus.UNAVAILABLE, OrderStatus.TRY_LATER -> StatusChipStyle(
        status.staffDisplayLabel(),
        PddWarning.copy(alpha = 0.15f),
        PddWarning.copy(alpha = 0.45f),
        PddWarning,
    )
}
