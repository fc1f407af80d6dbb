/*
 * Renders a full-height modal bottom sheet where staff pick a reason for declining an order.
 * StaffDeclineReasonDialog lays out a warning header, one tappable row per reason and a back
 * button. Each row comes from StaffDeclineReasonRow, which asks iconFor and iconTint for its
 * leading icon and colour based on the reason's status and, for one status, its label. A picked
 * reason leaves through onConfirm and closing leaves through onDismiss. The only state held here
 * is the sheet state and the scroll state.
 */
package com.dorredor.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorredor.data.model.OrderStatus
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddBorderSubtle
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddErrorMuted
import com.dorredor.ui.theme.PddMuted
import com.dorredor.ui.theme.PddPrimaryLight
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextTertiary
import com.dorredor.ui.theme.PddWarning

/**
 * Shows the decline reasons in a modal bottom sheet. Picking a row only calls onConfirm and does
 * not close the sheet, so the caller must hide it. Swiping or tapping outside the sheet and the
 * "Keep order" button both call onDismiss. With an empty list only the header and the back button
 * appear.
 */
@Composable
fun StaffDeclineReasonDialog(
    onDismiss: () -> Unit,
    onConfirm: (StaffDeclineReason) -> Unit,
    reasons: List<StaffDeclineReason> = staffDeclineReasons,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to its expanded height instead of
    // stopping at a half-open position, so the header, reasons and back button all show at once
    // when they fit.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = PddSurface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The whole content scrolls as one column, so a long reason list pushes the back button
        // down rather than off-screen. The bottom padding keeps that button clear of the sheet's
        // lower edge.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 28.dp),
        ) {
            // Background and border come before padding in the chain, so the tinted fill and its
            // border cover the full header band, including the 24dp and 20dp inner padding.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(PddErrorMuted)
                    .border(1.dp, PddError.copy(alpha = 0.25f))
                    .padding(horizontal = 24.dp, vertical = 20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The clip comes before the background, so the translucent error tint fills a
                    // 40dp circle rather than a square.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(PddError.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.WarningAmber,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = PddError,
                        )
                    }
                    Column(Modifier.padding(start = 14.dp)) {
                        Text(
                            "Cannot fulfill order",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = PddText,
                        )
                        Text(
                            "Choose a reason — the client will see this update",
                            modifier = Modifier.padding(top = 3.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = PddMuted,
                        )
                    }
                }
            }

            // Padding comes first here, so the bordered, filled card is inset 20dp from the sheet
            // sides and 16dp from its neighbours, rather than the spacing falling inside the card.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .border(1.dp, PddBorderSubtle)
                    .background(PddBackground),
            ) {
                // Each row's lambda captures its own reason, so a tap confirms exactly that entry.
                // The index check draws dividers only between rows. For example, with three
                // reasons lastIndex is 2, so dividers follow indices 0 and 1, giving two dividers
                // and none under the last row.
                reasons.forEachIndexed { index, reason ->
                    StaffDeclineReasonRow(
                        reason = reason,
                        onClick = { onConfirm(reason) },
                    )
                    if (index < reasons.lastIndex) {
                        HorizontalDivider(color = PddBorderSubtle)
                    }
                }
            }

            // The clickable sits after the outer horizontal padding but before the vertical
            // padding. The tappable area therefore spans the bordered button including its 16dp
            // top and bottom padding, but not the 20dp side margins.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .border(1.dp, PddBorderSubtle)
                    .background(PddSurface)
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Keep order — go back",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium,
                    color = PddPrimaryLight,
                )
            }
        }
    }
}

@Composable
private fun StaffDeclineReasonRow(
    reason: StaffDeclineReason,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, the ripple and tap target cover the full row width
    // and the padding around the content, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons have no content description because the label and subtitle text beside them
        // carry the meaning for accessibility services.
        Icon(
            imageVector = iconFor(reason),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = iconTint(reason),
        )
        // weight(1f) gives the text column all the width left over after the two fixed-size icons.
        // Long labels then wrap inside it instead of pushing the chevron out of the row.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 14.dp),
        ) {
            Text(
                reason.label,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                color = PddText,
            )
            Text(
                reason.subtitle,
                modifier = Modifier.padding(top = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                color = PddTextTertiary,
            )
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PddMuted,
        )
    }
}

/**
 * Status picks the icon, except for UNAVAILABLE, which also looks at the label text. There the
 * "stock" check runs before the "delivery" check, both case-insensitive. For example, "Out of
 * stock for delivery" matches both but gets Inventory2 because the stock check comes first, while
 * "Closed today" matches neither and gets Today. Any other status falls back to WarningAmber.
 */
private fun iconFor(reason: StaffDeclineReason): ImageVector =
    when (reason.status) {
        OrderStatus.CANCELLED -> Icons.Default.Block
        OrderStatus.TRY_LATER -> Icons.Default.Schedule
        OrderStatus.UNAVAILABLE -> when {
            reason.label.contains("stock", ignoreCase = true) -> Icons.Default.Inventory2
            reason.label.contains("delivery", ignoreCase = true) -> Icons.Default.LocationOff
            else -> Icons.Default.Today
        }
        else -> Icons.Default.WarningAmber
    }

/**
 * The tint depends on status alone, unlike the icon. Any other status gets PddMuted.
 */
private fun iconTint(reason: StaffDeclineReason): Color =
    when (reason.status) {
        OrderStatus.CANCELLED -> PddError
        OrderStatus.TRY_LATER -> PddPrimaryLight
        // UNAVAILABLE rows share the warning tint whichever of their three icons iconFor chose, so
        // the colour groups them while the icon tells them apart.
        OrderStatus.UNAVAILABLE -> PddWarning
        else -> PddMuted
    }
