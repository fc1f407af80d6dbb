package com.dorredor.ui.biker

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.client.clientOrderCardBackground
import com.dorredor.ui.client.clientOrderCardBorder
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess

/**
 * Only statuses in the biker flow get a context. Any other status returns null, so the caller has
 * no context to pass to BikerOrderCard.
 */
fun OrderDto.bikerCardContext(): BikerOrderCardContext? = when (status) {
    OrderStatus.READY -> BikerOrderCardContext.HOME_READY
    OrderStatus.ASSIGNED, OrderStatus.PICKED_UP -> BikerOrderCardContext.MY_LIST_LOADED
    OrderStatus.EN_ROUTE -> BikerOrderCardContext.MY_LIST_EN_ROUTE
    OrderStatus.DELIVERY_FAILED -> BikerOrderCardContext.MY_LIST_FAILED
    OrderStatus.DELIVERED, OrderStatus.COMPLETED -> BikerOrderCardContext.MY_LIST_DELIVERED
    else -> null
}

/**
 * Keep these groupings in step with bikerCardContext. ASSIGNED and PICKED_UP share rank 0 just as
 * they share MY_LIST_LOADED. Lower ranks sort first, and any status outside the biker flow ranks
 * 4, after delivered orders.
 */
fun myListSortRank(status: OrderStatus): Int = when (status) {
    OrderStatus.ASSIGNED, OrderStatus.PICKED_UP -> 0
    OrderStatus.EN_ROUTE -> 1
    OrderStatus.DELIVERY_FAILED -> 2
    OrderStatus.DELIVERED, OrderStatus.COMPLETED -> 3
    else -> 4
}

@Composable
fun BikerOrderCard(
    order: OrderDto,
    context: BikerOrderCardContext,
    onLoad: () -> Unit,
    onUnload: () -> Unit,
    onEnRoute: () -> Unit,
    onDelivered: () -> Unit,
    onFailed: () -> Unit,
    onMap: () -> Unit,
    modifier: Modifier = Modifier,
    showFooter: Boolean = true,
) {
    // Clip comes before border and background so the fill follows the rounded corners. Padding
    // comes last so the content sits inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, order.status.clientOrderCardBorder(), RoundedCornerShape(12.dp))
            .background(order.clientOrderCardBackground())
            .padding(16.dp),
    ) {
        Text(
            "Order #${order.id}",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = PddAuthText,
        )

        Text(
            "Order details",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = PddAuthTextMuted,
            modifier = Modifier.padding(top = 12.dp),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                if (order.lines.isEmpty()) {
                    Text(
                        "No items listed",
                        style = MaterialTheme.typography.bodySmall,
                        color = PddAuthTextMuted,
                    )
                } else {
                    // Only the first line gets no top padding, so it lines up with the total on
                    // the right.
                    order.lines.forEach { line ->
                        Text(
                            line.bikerItemSummary(),
                            style = MaterialTheme.typography.bodySmall,
                            color = PddAuthText,
                            modifier = Modifier.padding(top = if (line == order.lines.first()) 0.dp else 4.dp),
                        )
                    }
                }
            }
            // The first $ is a literal dollar sign. toPlainString avoids exponent form, so a total
            // stored as 1E+1 prints "$10" rather than "$1E+1".
            Text(
                "$${order.orderTotal.toPlainString()}",
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                color = PddAuthText,
                textAlign = TextAlign.End,
                modifier = Modifier
                    .widthIn(min = 56.dp, max = 80.dp)
                    .padding(start = 8.dp),
            )
        }

        Text(
            "Client details",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = PddAuthTextMuted,
            modifier = Modifier.padding(top = 12.dp),
        )
        // A null or blank phone both fall back to the placeholder text.
        val phone = order.clientPhone?.takeIf { it.isNotBlank() } ?: "No phone on file"
        Text(
            "${order.clientUsername} · $phone",
            style = MaterialTheme.typography.bodySmall,
            color = PddAuthText,
            modifier = Modifier.padding(top = 4.dp),
        )

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Delivery location",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = PddAuthTextMuted,
                )
                Text(
                    order.bikerDeliveryAddress(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = PddAuthText,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // A zero or negative distance hides the line entirely rather than showing "0 km".
                if (order.distanceKm.signum() > 0) {
                    Text(
                        "${order.distanceKm.toPlainString()} km from bakery",
                        style = MaterialTheme.typography.bodySmall,
                        color = PddAuthTextMuted,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            BikerMapButton(onClick = onMap, modifier = Modifier.padding(start = 8.dp))
        }

        // A null or blank note omits both the heading and the body.
        order.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            Text(
                "Delivery note",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = PddAuthTextMuted,
                modifier = Modifier.padding(top = 12.dp),
            )
            Text(
                notes,
                style = MaterialTheme.typography.bodySmall,
                color = PddAuthText,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // With showFooter false, the divider and all action buttons are left out.
        if (showFooter) {
            HorizontalDivider(color = PddClientBorder, modifier = Modifier.padding(vertical = 12.dp))
            BikerOrderActionFooter(
                context = context,
                orderStatus = order.status,
                onLoad = onLoad,
                onUnload = onUnload,
                onDelivered = onDelivered,
                onFailed = onFailed,
            )
        }
    }
}

@Composable
private fun BikerMapButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before clickable so the ripple stays inside the rounded corners. Padding comes
    // after clickable so the whole padded area takes taps.
    Row(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, PddClientBorder, RoundedCornerShape(8.dp))
            .background(PddAuthBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the "Map" label beside it already names the action.
        Icon(
            Icons.Default.Place,
            contentDescription = null,
            tint = PddAuthPrimary,
            modifier = Modifier.size(16.dp),
        )
        Text(
            "Map",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            color = PddAuthPrimary,
        )
    }
}

/**
 * HOME_READY shows the load button whatever the status is. Every other context picks its actions
 * from orderStatus alone, so the status decides what a My List card shows.
 */
@Composable
private fun BikerOrderActionFooter(
    context: BikerOrderCardContext,
    orderStatus: OrderStatus,
    onLoad: () -> Unit,
    onUnload: () -> Unit,
    onDelivered: () -> Unit,
    onFailed: () -> Unit,
) {
    when (context) {
        BikerOrderCardContext.HOME_READY -> {
            Button(
                onClick = onLoad,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = PddAuthPrimary),
            ) {
                Icon(Icons.Default.Inventory2, contentDescription = null, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text("Load order")
            }
        }
        else -> when (orderStatus) {
            OrderStatus.ASSIGNED,
            OrderStatus.PICKED_UP,
            -> Column(Modifier.fillMaxWidth()) {
                Text(
                    "Turn on transit above when you leave the bakery.",
                    style = MaterialTheme.typography.bodySmall,
                    color = PddAuthTextMuted,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                OutlinedButton(onClick = onUnload, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Undo, contentDescription = null, Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Unload order")
                }
            }
            OrderStatus.EN_ROUTE -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = onDelivered,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = PddSuccess),
                ) {
                    Icon(Icons.Default.Check, contentDescription = null, Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Delivered")
                }
                // This button has no weight, so it keeps its content width and Delivered takes the
                // rest of the row.
                Button(
                    onClick = onFailed,
                    colors = ButtonDefaults.buttonColors(containerColor = PddError),
                ) {
                    Icon(Icons.Default.Close, contentDescription = null, Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Failed delivery")
                }
            }
            OrderStatus.DELIVERY_FAILED -> Text(
                "Delivery failed",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = PddError,
            )
            OrderStatus.DELIVERED,
            OrderStatus.COMPLETED,
            -> Text(
                "Delivered",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = PddSuccess,
            )
            else -> Unit
        }
    }
}
