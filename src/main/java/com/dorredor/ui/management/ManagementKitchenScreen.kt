/*
 * Shows a management dashboard of today's kitchen order counts, read from the state flow of
 * ManagementKitchenViewModel. The screen collects that state in a lifecycle-aware way. It passes
 * the view model's refresh function both to RefreshOnResume and to the toolbar's refresh button,
 * then chooses between a spinner, a full-screen error and the data body. Once activities have
 * arrived, the body keeps showing them during later loads and errors, and any error appears as a
 * line above the tables. The "Pipeline" and "Attention" sections are each built as a list of
 * KitchenStatRow values and drawn by the same bordered table composable.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dorredor.data.remote.KitchenActivitiesDto
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.components.RefreshOnResume
import com.dorredor.ui.theme.*

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * onBack is called only from the navigation icon. The default viewModel() call supplies the
 * instance scoped to the current ViewModelStoreOwner, so recompositions reuse the same view model.
 */
@Composable
fun ManagementKitchenScreen(
    onBack: () -> Unit,
    viewModel: ManagementKitchenViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops reading state updates when it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    RefreshOnResume(viewModel::refresh)

    Scaffold(
        containerColor = PddBackground,
        topBar = {
            TopAppBar(
                title = {
                    Text(text = "Kitchen activities")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::refresh) {
                        Icon(Icons.Filled.Refresh, "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PddSurface,
                ),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Branch order matters: the first two branches require activities == null, so data
            // already loaded always wins over a spinner or a full-screen error. If the state is
            // not loading, has no error and has no activities, no branch matches and the Box stays
            // empty.
            when {
                state.isLoading && state.activities == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = PddAuthPrimary,
                )

                // The !! relies on the null check in this same branch condition.
                state.error != null && state.activities == null -> ErrorText(
                    message = state.error!!,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                )

                // The error is passed through even when data exists, so a failed refresh is shown
                // above the previous counts instead of replacing them.
                state.activities != null -> KitchenActivitiesBody(
                    activities = state.activities!!,
                    error = state.error,
                )
            }
        }
    }
}

@Composable
private fun KitchenActivitiesBody(activities: KitchenActivitiesDto, error: String?) {
    // ofPattern with only a pattern uses the default locale, and LocalDate.now() uses the system
    // default zone. The header therefore shows the device's local weekday, the day without a
    // leading zero and the full month name, and it is recomputed on every recomposition.
    val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM"))
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Today's kitchen activity · $today",
            style = MaterialTheme.typography.bodyMedium,
            color = PddTextSecondary,
        )
        // This line appears only alongside data, since this body is reached only when activities
        // is non-null.
        error?.let {
            Text(
                text = it,
                color = PddError,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Only the delivered row sets a colour (PddSuccess). The three-argument rows get whatever
        // valueColor KitchenStatRow defaults to.
        KitchenStatsTable(
            title = "Pipeline",
            rows = listOf(
                KitchenStatRow("Pending", "Waiting for kitchen to accept", activities.pendingCount),
                KitchenStatRow("Being processed", "Received or preparing now", activities.processingCount),
                KitchenStatRow("Processed today", "Marked ready today", activities.processedTodayCount),
                KitchenStatRow(
                    "Delivered today",
                    "Successfully delivered today",
                    activities.deliveredTodayCount,
                    PddSuccess,
                ),
            ),
        )

        // Each count here is coloured only when it is above zero. For example, longPendingCount 0
        // draws in PddText, while 3 draws in PddWarning. The two failure counts switch to PddError
        // in the same way.
        KitchenStatsTable(
            title = "Attention",
            rows = listOf(
                KitchenStatRow(
                    "Pending over 1 hour",
                    "Still waiting to be accepted",
                    activities.longPendingCount,
                    if (activities.longPendingCount > 0) PddWarning else PddText,
                ),
                KitchenStatRow(
                    "Cancelled today",
                    "Declines, try-later, and cancellations",
                    activities.cancelledTodayCount,
                    if (activities.cancelledTodayCount > 0) PddError else PddText,
                ),
                KitchenStatRow(
                    "Delivery failed today",
                    "Biker could not deliver",
                    activities.deliveryFailedTodayCount,
                    if (activities.deliveryFailedTodayCount > 0) PddError else PddText,
                ),
            ),
        )
    }
}

/**
 * Draws a header row, with the title weighted to fill the width and a "Count" label at the right,
 * followed by one row per KitchenStatRow in list order.
 */
@Composable
private fun KitchenStatsTable(
    title: String,
    rows: List<KitchenStatRow>,
) {
    // The same shape is used for clip, border and background so their corners line up. Clipping
    // first also trims the header row's tinted background to the rounded top corners.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, PddBorder, shape)
            .background(PddSurface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PddAuthPrimary.copy(alpha = 0.08f))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = PddText,
            )
            Text(
                text = "Count",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = PddTextSecondary,
            )
        }
        // Dividers are drawn only before rows after the first, so n rows get n-1 dividers. An
        // empty list leaves just the header.
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                HorizontalDivider(color = PddBorder)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted column takes all leftover width, which pushes the count text
                // against the right padding.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = row.label,
                        style = MaterialTheme.typography.bodyLarge,
                        color = PddText,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = row.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = PddTextSecondary,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // The count is drawn with the row's own valueColor, which is how the Attention
                // table's above-zero highlighting reaches the screen.
                Text(
                    text = row.count.toString(),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = row.valueColor,
                )
            }
        }
    }
}
