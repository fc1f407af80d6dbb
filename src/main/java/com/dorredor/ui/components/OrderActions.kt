/*
 * Builds the footer of order actions in Compose. bikerStatusActions and staffStatusActions map an
 * order's current status to a list of OrderAction values, and each action's callback passes a
 * target OrderStatus to the caller's onStatus. OrderActionFooter lays those actions out in rows
 * and draws each one through OrderActionButton, styled by its emphasis. OrderCardActionFooter adds
 * a divider above the same footer for use inside cards. Button labels come from the enum constant
 * names through actionLabel.
 */
package com.dorredor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorredor.data.model.OrderStatus
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddMuted
import com.dorredor.ui.theme.PddPrimary
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText

/**
 * Underscores become spaces, then the whole string is lowercased and only the first character is
 * capitalised, so DELIVERY_FAILED becomes "Delivery failed" and PICKED_UP becomes "Picked up".
 */
fun OrderStatus.actionLabel(): String =
    name.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }

// A single action fills the row, three share one row, any other count is laid out two per row.
private fun footerColumns(count: Int): Int =
    when {
        // Zero actions also map to 1, which keeps the chunk size passed to chunked positive.
        count <= 1 -> 1
        count == 3 -> 3
        else -> 2
    }

@Composable
fun OrderActionFooter(
    actions: List<OrderAction>,
    modifier: Modifier = Modifier,
    secondaryAction: OrderAction? = null
) {
    // When there is nothing to show, nothing is emitted at all, including the divider and the
    // surface background.
    if (actions.isEmpty() && secondaryAction == null) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PddSurface)
    ) {
        HorizontalDivider(color = PddMuted.copy(alpha = 0.2f))
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            val columns = footerColumns(actions.size)
            // Splits the actions into rows of the column count, so 5 actions become rows of 2, 2
            // and 1, and 4 actions become two rows of 2.
            actions.chunked(columns).forEachIndexed { index, rowActions ->
                if (index > 0) {
                    // The gap goes only between rows, so there is no space above the first row.
                    Spacer(Modifier.height(8.dp))
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    rowActions.forEach { action ->
                        OrderActionButton(action, Modifier.weight(1f))
                    }
                    // Fills a short last row with weighted spacers so its buttons keep the width
                    // of the buttons above. With 5 actions, the last row holds one button and one
                    // spacer, each half the width.
                    repeat(columns - rowActions.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            if (secondaryAction != null) {
                // The gap is added only when button rows sit above, so a footer with only a
                // secondary action starts directly with the text button.
                if (actions.isNotEmpty()) Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = secondaryAction.onClick,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        secondaryAction.label,
                        color = PddMuted,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Composable
private fun OrderActionButton(action: OrderAction, modifier: Modifier = Modifier) {
    // All three emphasis styles share this corner radius, so they line up visually in one row.
    val shape = RoundedCornerShape(12.dp)
    when (action.emphasis) {
        OrderActionEmphasis.Primary -> {
            // Primary is drawn as a clickable Box, not a Button. clip comes before background and
            // clickable so both the fill and the ripple follow the rounded corners.
            Box(
                modifier = modifier
                    .clip(shape)
                    .background(PddPrimary)
                    .clickable(onClick = action.onClick)
                    .padding(horizontal = 8.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    action.label,
                    color = PddText,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        OrderActionEmphasis.Secondary -> {
            // The caller's modifier carries the row weight, and fillMaxWidth is applied after it.
            OutlinedButton(
                onClick = action.onClick,
                modifier = modifier.fillMaxWidth(),
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PddPrimary)
            ) {
                Text(
                    action.label,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
        }
        OrderActionEmphasis.Destructive -> {
            OutlinedButton(
                onClick = action.onClick,
                modifier = modifier.fillMaxWidth(),
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PddError)
            ) {
                Text(
                    action.label,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/** Card variant of [OrderActionFooter], drawn below a divider. */
@Composable
fun OrderCardActionFooter(
    actions: List<OrderAction>,
    modifier: Modifier = Modifier
) {
    // Only the action list is checked here, because this variant never passes a secondary action.
    if (actions.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(
            modifier = Modifier.padding(top = 8.dp),
            color = PddMuted.copy(alpha = 0.15f)
        )
        // The inner footer draws its own divider and surface as well, so a card shows this padded
        // divider directly above that one.
        OrderActionFooter(actions)
    }
}

/**
 * Gives the rider the next step for their current status. ASSIGNED and PICKED_UP offer one action
 * each. EN_ROUTE offers two, which footerColumns places side by side in one row. Any other status
 * returns an empty list, and the footer then renders nothing.
 */
fun bikerStatusActions(status: OrderStatus, onStatus: (OrderStatus) -> Unit): List<OrderAction> =
    when (status) {
        OrderStatus.ASSIGNED -> listOf(
            OrderAction(OrderStatus.PICKED_UP.actionLabel()) { onStatus(OrderStatus.PICKED_UP) }
        )
        OrderStatus.PICKED_UP -> listOf(
            OrderAction(OrderStatus.EN_ROUTE.actionLabel()) { onStatus(OrderStatus.EN_ROUTE) }
        )
        OrderStatus.EN_ROUTE -> listOf(
            OrderAction(OrderStatus.DELIVERED.actionLabel()) { onStatus(OrderStatus.DELIVERED) },
            OrderAction(
                OrderStatus.DELIVERY_FAILED.actionLabel(),
                OrderActionEmphasis.Destructive
            ) { onStatus(OrderStatus.DELIVERY_FAILED) }
        )
        // After a failed delivery, the only option is to mark the order delivered. This label is
        // written out directly instead of coming from actionLabel.
        OrderStatus.DELIVERY_FAILED -> listOf(
            OrderAction("Mark delivered") { onStatus(OrderStatus.DELIVERED) }
        )
        else -> emptyList()
    }

/**
 * Gives staff the next steps for their current status. RECEIVED and PREPARING each produce four
 * actions, which the footer lays out as two rows of two. Statuses not listed return an empty list.
 */
fun staffStatusActions(status: OrderStatus, onStatus: (OrderStatus) -> Unit): List<OrderAction> =
    when (status) {
        OrderStatus.RECEIVED -> listOf(
            OrderAction(OrderStatus.PREPARING.actionLabel()) { onStatus(OrderStatus.PREPARING) },
            OrderAction(
                OrderStatus.UNAVAILABLE.actionLabel(),
                OrderActionEmphasis.Secondary
            ) { onStatus(OrderStatus.UNAVAILABLE) },
            OrderAction(
                OrderStatus.TRY_LATER.actionLabel(),
                OrderActionEmphasis.Secondary
            ) { onStatus(OrderStatus.TRY_LATER) },
            OrderAction(
                OrderStatus.CANCELLED.actionLabel(),
                OrderActionEmphasis.Destructive
            ) { onStatus(OrderStatus.CANCELLED) }
        )
        OrderStatus.PREPARING -> listOf(
            OrderAction(OrderStatus.READY.actionLabel()) { onStatus(OrderStatus.READY) },
            OrderAction(
                OrderStatus.UNAVAILABLE.actionLabel(),
                OrderActionEmphasis.Secondary
            ) { onStatus(OrderStatus.UNAVAILABLE) },
            OrderAction(
                OrderStatus.TRY_LATER.actionLabel(),
                OrderActionEmphasis.Secondary
            ) { onStatus(OrderStatus.TRY_LATER) },
            OrderAction(
                OrderStatus.CANCELLED.actionLabel(),
                OrderActionEmphasis.Destructive
            ) { onStatus(OrderStatus.CANCELLED) }
        )
        // A delivered order can only be moved on to completed from here.
        OrderStatus.DELIVERED -> listOf(
            OrderAction(OrderStatus.COMPLETED.actionLabel()) { onStatus(OrderStatus.COMPLETED) }
        )
        else -> emptyList()
    }
