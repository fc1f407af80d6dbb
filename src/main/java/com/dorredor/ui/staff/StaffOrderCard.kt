/*
 * Renders one order as a staff-facing card and picks its layout from StaffOrderCardMode. HOME
 * shows the items first and then the full status timeline, while the four progress modes show a
 * titled compact timeline first and the items below it. StaffOrderCard draws a header shared by
 * every mode, then hands the order and callbacks to one of two bodies, which reuse the same items,
 * landmark, notes, timeline and decline pieces. A status change leaves the card only through
 * onAdvance, carrying the next status derived from the current one; a decline leaves only through
 * onDecline, after a reason is picked in a dialog. The card keeps no order state of its own; its
 * only local state is whether the decline dialog is open.
 */
package com.dorredor.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.auth.AuthPrimaryButton
import com.dorredor.ui.client.clientOrderCardBackground
import com.dorredor.ui.client.clientOrderCardBorder
import com.dorredor.ui.orders.OrderItemsTable
import com.dorredor.ui.orders.OrderTableColorsLight
import com.dorredor.ui.orders.OrderProgressTimeline
import com.dorredor.ui.orders.kitchenProgressionTimelineStagesFor
import com.dorredor.ui.orders.staffHomeOrderTimelineStages
import com.dorredor.ui.orders.staffProgressTimelineStagesFor
import com.dorredor.ui.orders.OrderTimelineStage
import com.dorredor.ui.theme.OrderCardTheme
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess

/**
 * Only StaffProgressOrderCardBody calls this, and StaffOrderCard never routes HOME there, so the
 * empty HOME title is never shown through this file's code.
 */
private fun progressSectionTitle(mode: StaffOrderCardMode): String = when (mode) {
    StaffOrderCardMode.WAITING -> "Kitchen"
    StaffOrderCardMode.READY -> "Ready"
    StaffOrderCardMode.TRACKING -> "Delivery"
    StaffOrderCardMode.KITCHEN_PROGRESSION -> "Progress"
    StaffOrderCardMode.HOME -> ""
}

/**
 * readOnly reaches only the progress body, so a HOME card still shows its advance and decline
 * actions whatever readOnly is. The border colour comes from the status alone, while the
 * background is derived from the whole order.
 */
@Composable
fun StaffOrderCard(
    order: OrderDto,
    mode: StaffOrderCardMode,
    onAdvance: (OrderStatus) -> Unit,
    onDecline: (StaffDeclineReason) -> Unit,
    declineReasons: List<StaffDeclineReason> = staffDeclineReasons,
    readOnly: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OrderCardTheme {
        // clip comes before background so the fill stays inside the 12dp corners, and padding
        // comes last so it insets only the content, not the border.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.5.dp, order.status.clientOrderCardBorder(), RoundedCornerShape(12.dp))
                .background(order.clientOrderCardBackground())
                .padding(16.dp),
        ) {
        StaffOrderCardHeader(order = order, mode = mode)
        // The four progress modes share one body and differ only through the mode passed on, which
        // picks the section title and the stage list.
        when (mode) {
            StaffOrderCardMode.HOME -> StaffHomeOrderCardBody(order, onAdvance, onDecline, declineReasons)
            StaffOrderCardMode.WAITING,
            StaffOrderCardMode.READY,
            StaffOrderCardMode.TRACKING,
            StaffOrderCardMode.KITCHEN_PROGRESSION,
            -> StaffProgressOrderCardBody(order, mode, onAdvance, onDecline, declineReasons, readOnly = readOnly)
        }
        }
    }
}

@Composable
private fun StaffOrderCardHeader(
    order: OrderDto,
    mode: StaffOrderCardMode,
) {
    // weight(1f) on the title keeps the status chip pinned to the right edge; a long order id
    // wraps instead of pushing the chip out.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "Order #${order.id}",
            style = MaterialTheme.typography.titleSmall,
            color = PddAuthText,
            modifier = Modifier.weight(1f),
        )
        // The chip appears only in HOME; the progress modes show status through the timeline and,
        // for two modes, in the biker line below.
        if (mode == StaffOrderCardMode.HOME) {
            StaffOrderStatusChip(order.status)
        }
    }
    // A phone that is null or only whitespace, for example "   ", prints as "No phone".
    Text(
        text = "${order.clientUsername} · ${order.clientPhone?.takeIf { it.isNotBlank() } ?: "No phone"}",
        style = MaterialTheme.typography.bodySmall,
        color = PddAuthTextMuted,
        modifier = Modifier.padding(top = 6.dp),
    )
    // Only TRACKING and KITCHEN_PROGRESSION show who carries the order; a null or blank biker name
    // reads "Unassigned".
    if (mode == StaffOrderCardMode.TRACKING || mode == StaffOrderCardMode.KITCHEN_PROGRESSION) {
        Text(
            text = "Biker: ${order.bikerUsername?.takeIf { it.isNotBlank() } ?: "Unassigned"} · " +
                order.status.staffDisplayLabel(),
            style = MaterialTheme.typography.bodySmall,
            color = PddAuthText,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun StaffHomeOrderCardBody(
    order: OrderDto,
    onAdvance: (OrderStatus) -> Unit,
    onDecline: (StaffDeclineReason) -> Unit,
    declineReasons: List<StaffDeclineReason>,
) {
    // Landmark and notes are emitted only when non-blank, so an empty notes field leaves no
    // "Notes" heading behind.
    StaffOrderItemsSection(order)
    order.landmark?.takeIf { it.isNotBlank() }?.let { StaffOrderLandmarkSection(it) }
    order.notes?.takeIf { it.isNotBlank() }?.let { StaffOrderNotesSection(it) }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 14.dp),
        color = PddClientBorder,
    )
    Text(
        text = "Status",
        style = MaterialTheme.typography.labelMedium,
        color = PddAuthTextMuted,
    )
    // HOME uses one fixed stage list and the full-size timeline, whereas the progress body derives
    // its stages from the current status and draws them compact.
    StaffOrderTimelineWithAction(
        stages = staffHomeOrderTimelineStages,
        orderStatus = order.status,
        compact = false,
        onAdvance = onAdvance,
    )
    // No readOnly check here, so the decline button shows whenever canStaffDecline allows it for
    // the status.
    StaffDeclineButton(order = order, onDecline = onDecline, declineReasons = declineReasons)
}

@Composable
private fun StaffProgressOrderCardBody(
    order: OrderDto,
    mode: StaffOrderCardMode,
    onAdvance: (OrderStatus) -> Unit,
    onDecline: (StaffDeclineReason) -> Unit,
    declineReasons: List<StaffDeclineReason>,
    readOnly: Boolean = false,
) {
    Spacer(Modifier.height(12.dp))
    Text(
        text = progressSectionTitle(mode),
        style = MaterialTheme.typography.labelMedium,
        color = PddAuthTextMuted,
    )
    // Closed orders show no timeline or advance action.
    if (order.status in setOf(OrderStatus.CANCELLED, OrderStatus.UNAVAILABLE, OrderStatus.TRY_LATER)) {
        Text(
            text = "This order is closed.",
            style = MaterialTheme.typography.bodySmall,
            color = PddAuthTextMuted,
            modifier = Modifier.padding(top = 8.dp),
        )
    } else {
        // Kitchen progression has its own stage list, and WAITING, READY and TRACKING share
        // another; both are computed from the current status, so the visible stages can change as
        // the order moves.
        StaffOrderTimelineWithAction(
            stages = when (mode) {
                StaffOrderCardMode.KITCHEN_PROGRESSION ->
                    kitchenProgressionTimelineStagesFor(order.status)
                else -> staffProgressTimelineStagesFor(order.status)
            },
            orderStatus = order.status,
            compact = true,
            onAdvance = onAdvance,
            readOnly = readOnly,
        )
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 12.dp),
        color = PddClientBorder,
    )
    // The items come after the timeline here, the reverse of the HOME order, so the progress
    // action stays near the top of the card.
    StaffOrderItemsSection(order)
    order.landmark?.takeIf { it.isNotBlank() }?.let { StaffOrderLandmarkSection(it) }
    order.notes?.takeIf { it.isNotBlank() }?.let { StaffOrderNotesSection(it) }
    // With readOnly set, this hides the decline button and StaffOrderTimelineWithAction hides the
    // advance column, which leaves a view-only card.
    if (!readOnly) {
        StaffDeclineButton(order = order, onDecline = onDecline, declineReasons = declineReasons)
    }
}

@Composable
private fun StaffOrderItemsSection(order: OrderDto) {
    Text(
        text = "Order items",
        style = MaterialTheme.typography.labelMedium,
        color = PddAuthTextMuted,
        modifier = Modifier.padding(top = 2.dp),
    )
    // toPlainString writes amounts without exponent notation, so a BigDecimal of 100 with a
    // negative scale prints "100" rather than "1E+2".
    OrderItemsTable(
        lines = order.lines,
        deliveryFare = order.deliveryFare.toPlainString(),
        total = order.orderTotal.toPlainString(),
        colors = OrderTableColorsLight,
        modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
private fun StaffOrderLandmarkSection(landmark: String) {
    Text(
        text = "Delivery",
        style = MaterialTheme.typography.labelMedium,
        color = PddAuthTextMuted,
        modifier = Modifier.padding(top = 10.dp),
    )
    Text(
        text = landmark,
        style = MaterialTheme.typography.bodySmall,
        color = PddAuthText,
        modifier = Modifier.padding(top = 2.dp),
    )
}

@Composable
private fun StaffOrderNotesSection(notes: String) {
    Text(
        text = "Notes",
        style = MaterialTheme.typography.labelMedium,
        color = PddAuthTextMuted,
        modifier = Modifier.padding(top = 10.dp),
    )
    Text(
        text = notes,
        style = MaterialTheme.typography.bodySmall,
        color = PddAuthText,
        modifier = Modifier.padding(top = 2.dp),
    )
}

@Composable
private fun StaffDeclineButton(
    order: OrderDto,
    onDecline: (StaffDeclineReason) -> Unit,
    declineReasons: List<StaffDeclineReason>,
) {
    // remember keeps the flag across recompositions at this card's position. The dialog is
    // composed before the eligibility check, so an open dialog stays up even if a status change
    // makes the order no longer declinable. Confirm closes the dialog before it calls onDecline.
    var showDeclineDialog by remember { mutableStateOf(false) }
    if (showDeclineDialog) {
        StaffDeclineReasonDialog(
            onDismiss = { showDeclineDialog = false },
            onConfirm = { reason ->
                showDeclineDialog = false
                onDecline(reason)
            },
            reasons = declineReasons,
        )
    }
    // This return comes after the dialog block, so an ineligible status drops only the spacer and
    // the button.
    if (!canStaffDecline(order.status)) return
    Spacer(Modifier.height(12.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, PddError.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .background(PddError.copy(alpha = 0.08f))
            .clickable { showDeclineDialog = true }
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Cannot fulfill this order",
            style = MaterialTheme.typography.labelLarge,
            color = PddError,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun StaffOrderTimelineWithAction(
    stages: List<OrderTimelineStage>,
    orderStatus: OrderStatus,
    compact: Boolean,
    readOnly: Boolean = false,
    onAdvance: (OrderStatus) -> Unit,
) {
    // nextStatus is computed once and feeds both the label and the callback, so the button always
    // advances to the status it names.
    val nextStatus = staffNextStatus(orderStatus)
    // IntrinsicSize.Min sizes the row to its content, which lets the divider and the action box
    // use fillMaxHeight to match the timeline's height rather than grow without bound.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, PddClientBorder, RoundedCornerShape(10.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        OrderProgressTimeline(
            stages = stages,
            status = orderStatus,
            compact = compact,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        )
        // When readOnly is set, the weighted timeline takes the full row width, because nothing
        // else is placed beside it.
        if (!readOnly) {
            VerticalDivider(
                modifier = Modifier.fillMaxHeight(),
                color = PddClientBorder,
            )
            Box(
                modifier = Modifier
                    .width(128.dp)
                    .fillMaxHeight()
                    .background(PddAuthPrimary.copy(alpha = 0.06f))
                    .padding(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A null next status means staff have no advance step. The message then follows
                // the current status: DELIVERY_FAILED in the error colour, DELIVERED or COMPLETED
                // in the success colour, and any other status without a next step reads "Waiting
                // on biker".
                if (nextStatus != null) {
                    AuthPrimaryButton(
                        staffAdvanceButtonLabel(nextStatus),
                        { onAdvance(nextStatus) },
                        true,
                    )
                } else when (orderStatus) {
                    OrderStatus.DELIVERY_FAILED -> Text(
                        text = "Delivery failed",
                        style = MaterialTheme.typography.labelSmall,
                        color = PddError,
                        fontWeight = FontWeight.SemiBold,
                    )
                    OrderStatus.DELIVERED, OrderStatus.COMPLETED -> Text(
                        text = "Delivered",
                        style = MaterialTheme.typography.labelSmall,
                        color = PddSuccess,
                        fontWeight = FontWeight.SemiBold,
                    )
                    else -> Text(
                        text = "Waiting on biker",
                        style = MaterialTheme.typography.labelSmall,
                        color = PddAuthTextMuted,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
