/*
 * Draws a vertical order-progress timeline in which each stage row has a dot, a connector line
 * below it and a label. OrderProgressTimeline turns the order status into a current stage index
 * and a tone colour. It then tells each OrderTimelineStageRow whether that stage comes before the
 * current one, is the current one, or is the last one. The row turns those flags into dot sizes,
 * colours and text styles. The compact flag switches every size and text style to a smaller set.
 */
package com.dorredor.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorredor.data.model.OrderStatus
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddWarning

@Composable
fun OrderProgressTimeline(
    stages: List<OrderTimelineStage>,
    status: OrderStatus,
    modifier: Modifier = Modifier,
    compact: Boolean = true,
    showStatusHeading: Boolean = false,
) {
    // An empty stage list draws nothing, so the index lookup and the heading's
    // stages[currentIndex] never run on an empty list.
    if (stages.isEmpty()) return
    // Stages before this index render as completed and the stage at it as current. For example,
    // with four stages and index 2, rows 0 and 1 show checks, row 2 is highlighted and row 3 is
    // muted.
    val currentIndex = stages.timelineIndexFor(status)
    val tone = status.orderTimelineTone()
    // The tone colour is used only for the current stage's dot, border, label and heading, while
    // completed stages always use the success colour.
    val currentColor = when (tone) {
        OrderTimelineTone.ACTIVE -> PddAuthPrimary
        OrderTimelineTone.SUCCESS -> PddSuccess
        OrderTimelineTone.FAILED -> PddError
        OrderTimelineTone.CLOSED -> PddWarning
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // The heading names the current stage in its tone colour.
        if (showStatusHeading) {
            Text(
                text = stages[currentIndex].label,
                style = MaterialTheme.typography.titleSmall,
                color = currentColor,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // connectorDone matches completed, so the line under each finished stage is success-tinted
        // while the line leaving the current stage stays the border colour.
        stages.forEachIndexed { index, stage ->
            OrderTimelineStageRow(
                label = stage.label,
                completed = index < currentIndex,
                current = index == currentIndex,
                currentColor = currentColor,
                connectorDone = index < currentIndex,
                isLast = index == stages.lastIndex,
                compact = compact,
            )
        }
    }
}

@Composable
private fun OrderTimelineStageRow(
    label: String,
    completed: Boolean,
    current: Boolean,
    currentColor: Color,
    connectorDone: Boolean,
    isLast: Boolean,
    compact: Boolean,
) {
    // A fixed column width keeps dots of different sizes centred on one vertical axis, so the
    // connectors line up from row to row.
    val dotColumn = if (compact) 18.dp else 24.dp
    // Size marks the state, largest for current and smallest for pending: 10, 8 and 7 dp when
    // compact, otherwise 12, 10 and 9 dp.
    val dotSize = when {
        current -> if (compact) 10.dp else 12.dp
        completed -> if (compact) 8.dp else 10.dp
        else -> if (compact) 7.dp else 9.dp
    }
    val connectorHeight = if (compact) 8.dp else 14.dp

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.width(dotColumn),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // completed is tested before current; the caller never sets both, but this order would
            // decide the colour if it did.
            val dotColor = when {
                completed -> PddSuccess
                current -> currentColor
                else -> PddClientBorder
            }
            // The border uses the same colour as the fill, so it mainly adds width, 2 dp on the
            // current dot and 1 dp elsewhere.
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .clip(CircleShape)
                    .background(dotColor)
                    .border(
                        width = if (current) 2.dp else 1.dp,
                        color = when {
                            completed -> PddSuccess
                            current -> currentColor
                            else -> PddClientBorder
                        },
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The 6 or 7 dp check fits inside the 8 or 10 dp completed dot.
                if (completed) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 6.dp else 7.dp),
                        tint = PddText,
                    )
                }
            }
            // Only the last row omits the connector, since no stage follows it.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(connectorHeight)
                        .background(if (connectorDone) PddSuccess.copy(alpha = 0.6f) else PddClientBorder)
                )
            }
        }
        Spacer(Modifier.width(if (compact) 8.dp else 10.dp))
        // The current stage's label uses the tone colour, a completed stage's uses normal text and
        // a pending stage's uses muted text.
        Text(
            text = label,
            style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            color = if (current) currentColor else if (completed) PddAuthText else PddAuthTextMuted,
            fontWeight = if (current) FontWeight.Medium else FontWeight.Normal,
        )
    }
}
