/*
 * Composables for the admin screens that draw the shop open/closed banner and a reusable status
 * toggle. AdminPageLayout stacks the banner above any page content. AdminShopBannerHost collects
 * the view model's state and passes shopOpen, openShop and closeShop to AdminShopBanner.
 * AdminShopBanner holds no state of its own: its switch only reports the requested value, the view
 * model changes its state, and recomposition redraws the banner. AdminStatusSwitch is a separate
 * toggle that reuses the same switch colors and lays its label out in a row or a column.
 */
package com.dorredor.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.theme.PddAdminShopClosedBanner
import com.dorredor.ui.theme.PddAdminShopOpenBanner
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess

/**
 * Shared admin shell: shop status banner above the page content.
 */
@Composable
fun AdminPageLayout(
    viewModel: AdminViewModel,
    content: @Composable () -> Unit,
) {
    // The banner is emitted before content() inside a top-arranged column, so it stays pinned
    // above every admin page that uses this layout.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PddAuthBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The layout's own viewModel is passed in, so the host's default viewModel() lookup is not
        // used on this path.
        AdminShopBannerHost(viewModel)
        content()
    }
}

/** Binds shop state from [AdminViewModel] and calls [AdminShopBanner]. */
@Composable
fun AdminShopBannerHost(
    viewModel: AdminViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Reading
    // state through the delegate makes this composable recompose on each new state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Method references are passed rather than lambdas, and the banner decides which one to call
    // from the switch's requested value.
    AdminShopBanner(
        shopOpen = state.shopOpen,
        onOpen = viewModel::openShop,
        onClose = viewModel::closeShop,
    )
}

/**
 * Shop open/close control with a status dot, description and [Switch].
 */
@Composable
fun AdminShopBanner(
    shopOpen: Boolean,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three values derive from the one flag. For example, shopOpen = true gives the open
    // background, the success accent and "Open"; false gives the closed background, the error
    // accent and "Closed".
    val bannerBg = if (shopOpen) PddAdminShopOpenBanner else PddAdminShopClosedBanner
    val accent = if (shopOpen) PddSuccess else PddError
    val statusLabel = if (shopOpen) "Open" else "Closed"

    // Modifier order matters here. The first padding is an outer margin, clip comes before
    // background so the fill gets rounded corners, the border reuses the same 12dp shape, and the
    // last padding insets the content inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bannerBg)
            .border(1.dp, PddClientBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives this text column only the width left after the switch column is
            // measured, so long text wraps or ellipsizes instead of pushing the switch off the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This is an 8dp circular dot tinted green when the shop is open and red when
                    // it is closed.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(accent),
                    )
                    Text(
                        text = if (shopOpen) "Shop is open" else "Shop is closed",
                        modifier = Modifier.padding(start = 8.dp),
                        color = PddAuthText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                }
                // The description is limited to two lines with an ellipsis, so a narrow width
                // cannot make the banner grow without bound.
                Text(
                    text = if (shopOpen) {
                        "Clients can place orders"
                    } else {
                        "Not accepting new orders"
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    color = PddAuthTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Column(
                Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // checked is bound to shopOpen, so the switch moves only after the caller's state
                // changes. A tap passes the requested value, and true calls onOpen while false
                // calls onClose.
                Switch(
                    checked = shopOpen,
                    onCheckedChange = { open ->
                        if (open) onOpen() else onClose()
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = PddAuthBackground,
                        checkedTrackColor = PddSuccess,
                        uncheckedThumbColor = PddAuthBackground,
                        uncheckedTrackColor = PddAuthTextMuted.copy(alpha = 0.35f),
                        uncheckedBorderColor = PddClientBorder,
                    ),
                )
                // This short label sits under the switch, which is end-aligned. It is tinted
                // success when open and muted when closed.
                Text(
                    text = statusLabel,
                    color = if (shopOpen) PddSuccess else PddAuthTextMuted,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Compact toggle with a status label, laid out inline or stacked. */
@Composable
fun AdminStatusSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabledLabel: String,
    disabledLabel: String,
    inline: Boolean = false,
) {
    // The label follows checked. For example, checked = false shows disabledLabel.
    val label = if (checked) enabledLabel else disabledLabel
    // These are the same colors as the banner's switch. The unchecked track is the muted text
    // color at 35% alpha, and both thumbs use the background color.
    val switchColors = SwitchDefaults.colors(
        checkedThumbColor = PddAuthBackground,
        checkedTrackColor = PddSuccess,
        uncheckedThumbColor = PddAuthBackground,
        uncheckedTrackColor = PddAuthTextMuted.copy(alpha = 0.35f),
        uncheckedBorderColor = PddClientBorder,
    )

    // With inline = true, the label sits to the right with 2dp start padding. Otherwise it is
    // centered under the switch with 2dp top padding and no maxLines, so a long stacked label can
    // wrap.
    if (inline) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The callback is passed through unchanged, so the caller must update checked for the
            // toggle to move.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = switchColors,
            )
            Text(
                text = label,
                color = if (checked) PddSuccess else PddAuthTextMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 2.dp),
                maxLines = 1,
            )
        }
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = switchColors,
            )
            Text(
                text = label,
                color = if (checked) PddSuccess else PddAuthTextMuted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
