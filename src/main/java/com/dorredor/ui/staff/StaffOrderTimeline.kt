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
import com.dorredor.ui.theme.pddError
import com.dorredor.ui.theme.pddInfo
import com.dorredor.ui.theme.pddPrimary
import com.dorredor.ui.theme.pddPrimaryLight
import com.dorredor.ui.theme.pddSuccess
import com.dorredor.ui.theme.pddWarning

/**
 * Draws the status as a rounded pill, with the label in the full status colour over a 15% tint of
 * that same colour.
 */
@Composable
fun StaffOrderStatusChip(status: OrderStatus, modifier: Modifier = Modifier) {
    val style = statusChipStyle(status)
    // Destructuring goes by position, so reordering StatusChipStyle's parameters would silently
    // swap the label and colours. The third component is not used by this chip.
    val (label, bg, _, text) = style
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
 * There is no else branch, so a new OrderStatus value will not compile until it gets a style here.
 */
private fun statusChipStyle(status: OrderStatus): StatusChipStyle = when (status) {
    // PENDING and RECEIVED share colours and differ only in their fixed label.
    OrderStatus.PENDING -> StatusChipStyle(
        "New",
        pddPrimary.copy(alpha = 0.15f),
        pddPrimaryLight.copy(alpha = 0.45f),
        pddPrimaryLight,
    )
    OrderStatus.RECEIVED -> StatusChipStyle(
        "Received",
        pddPrimary.copy(alpha = 0.15f),
        pddPrimaryLight.copy(alpha = 0.45f),
        pddPrimaryLight,
    )
    OrderStatus.PREPARING -> StatusChipStyle(
        "Processing",
        pddWarning.copy(alpha = 0.15f),
        pddWarning.copy(alpha = 0.45f),
        pddWarning,
    )
    OrderStatus.READY -> StatusChipStyle(
        "Ready",
        pddSuccess.copy(alpha = 0.15f),
        pddSuccess.copy(alpha = 0.45f),
        pddSuccess,
    )
    OrderStatus.ASSIGNED -> StatusChipStyle(
        "Awaiting pickup",
        pddInfo.copy(alpha = 0.15f),
        pddInfo.copy(alpha = 0.45f),
        pddInfo,
    )
    // Grouped statuses take their label from staffDisplayLabel(), so each keeps its own wording
    // while sharing one colour set.
    OrderStatus.PICKED_UP, OrderStatus.EN_ROUTE -> StatusChipStyle(
        status.staffDisplayLabel(),
        pddInfo.copy(alpha = 0.15f),
        pddInfo.copy(alpha = 0.45f),
        pddInfo,
    )
    OrderStatus.DELIVERED, OrderStatus.COMPLETED -> StatusChipStyle(
        status.staffDisplayLabel(),
        pddSuccess.copy(alpha = 0.15f),
        pddSuccess.copy(alpha = 0.45f),
        pddSuccess,
    )
    OrderStatus.CANCELLED, OrderStatus.DELIVERY_FAILED -> StatusChipStyle(
        status.staffDisplayLabel(),
        pddError.copy(alpha = 0.15f),
        pddError.copy(alpha = 0.45f),
        pddError,
    )
    OrderStatus.UNAVAILABLE, OrderStatus.TRY_LATER -> StatusChipStyle(
        status.staffDisplayLabel(),
        pddWarning.copy(alpha = 0.15f),
        pddWarning.copy(alpha = 0.45f),
        pddWarning,
    )
}
