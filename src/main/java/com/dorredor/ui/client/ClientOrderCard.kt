/*
 * Renders one order for the client as a rounded, bordered card made of a single Compose column.
 * The column stacks, top to bottom, a header, a status timeline, the item table, the delivery
 * address, optional notes and a rating area. All content comes from the OrderDto passed in, and
 * the composable keeps no state of its own. Border and background colours are taken from helper
 * calls on the order and its status. The rating area either shows a stored review or, when rating
 * is allowed and a callback is supplied, a clickable prompt that calls onRateClick.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.orders.OrderItemsTable
import com.dorredor.ui.orders.OrderProgressTimeline
import com.dorredor.ui.orders.clientOrderTimelineStagesFor
import com.dorredor.ui.orders.OrderTableColorsLight
import com.dorredor.ui.theme.OrderCardTheme
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddSuccess

/**
 * A null onRateClick hides the rate prompt even when the order could be rated. The caller's
 * modifier is applied before the card's own chain, so any outer padding it adds falls outside the
 * border.
 */
@Composable
fun ClientOrderCard(
    order: OrderDto,
    onRateClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    OrderCardTheme {
        // Modifier order matters here: clip comes before border and background, so the background
        // is cut to the 12dp rounded corners. The last padding insets the content 16dp inside the
        // border rather than outside it.
        Column(
            modifier =
                modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.5.dp, order.status.clientOrderCardBorder(), RoundedCornerShape(12.dp))
                    .background(order.clientOrderCardBackground())
                    .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Order #${order.id}",
                color = PddAuthText,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "Placed ${order.clientPlacedAtLabel()}",
                modifier = Modifier.padding(top = 4.dp),
                color = PddAuthTextMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The stages shown depend only on the order status, and the same status is passed
            // again so the timeline can mark progress and show its heading.
            OrderProgressTimeline(
                stages = clientOrderTimelineStagesFor(order.status),
                status = order.status,
                modifier = Modifier.padding(top = 12.dp),
                showStatusHeading = true,
            )
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = PddClientBorder,
            )
            Text(
                text = "Order items",
                color = PddAuthTextMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            // The amounts go in as strings from toPlainString, so a value such as 1E+1 is shown as
            // 10 rather than in exponent form.
            OrderItemsTable(
                lines = order.lines,
                deliveryFare = order.deliveryFare.toPlainString(),
                total = order.orderTotal.toPlainString(),
                colors = OrderTableColorsLight,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                text = "Delivery location",
                modifier = Modifier.padding(top = 12.dp),
                color = PddAuthTextMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = order.clientDeliveryAddress(),
                modifier = Modifier.padding(top = 2.dp),
                color = PddAuthText,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null or whitespace-only note, such as "  ", skips both the label and the text, so
            // no empty Notes heading is left behind.
            order.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                Text(
                    text = "Notes",
                    modifier = Modifier.padding(top = 10.dp),
                    color = PddAuthTextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = notes,
                    modifier = Modifier.padding(top = 2.dp),
                    color = PddAuthText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A stored rating takes priority: once reviewRating is non-null, the rate prompt never
            // appears, even if canRateOrder would return true.
            if (order.reviewRating != null) {
                Text(
                    text = "Your rating",
                    modifier = Modifier.padding(top = 12.dp),
                    color = PddAuthTextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = order.clientRatingStars(),
                    modifier = Modifier.padding(top = 2.dp),
                    color = PddSuccess,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The review comment is optional, and a blank one is dropped so that only the
                // stars are shown.
                order.reviewComment?.takeIf { it.isNotBlank() }?.let { text ->
                    Text(
                        text = text,
                        modifier = Modifier.padding(top = 4.dp),
                        color = PddAuthText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (onRateClick != null && order.canRateOrder()) {
                // This shows only when no rating exists, a callback was given, and canRateOrder
                // returns true; otherwise the card ends after the address or notes. Clip and
                // border come before clickable so the touch ripple stays within the 8dp rounded
                // shape. The padding after clickable makes the whole padded area tappable.
                Text(
                    text = "Rate me",
                    modifier =
                        Modifier
                            .padding(top = 14.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, PddAuthPrimary.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                            .clickable(onClick = onRateClick)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = PddAuthPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
