/*
 * Shows the kitchen's order queue as three tabs, all driven by one shared StaffOrdersViewModel.
 * KitchenScreen keeps the selected tab index in local state and swaps in the matching tab. Each
 * tab collects the view model's state, filters and sorts its own slice of orders, and hands them
 * to KitchenOrdersList, which picks a spinner, an empty message or a lazy list of
 * KitchenOrderCard. The Incoming and Received tabs read orders, isLoading and error, while
 * Progressions reads its own progressionOrders, progressionsLoading and progressionsError, which
 * are reloaded whenever that tab is opened.
 */
package com.dorredor.ui.kitchen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.components.RefreshOnResume
import com.dorredor.ui.orders.OrderViewButton
import com.dorredor.ui.staff.StaffDeclineReasonDialog
import com.dorredor.ui.staff.StaffOrdersViewModel
import com.dorredor.ui.staff.staffDisplayLabel
import com.dorredor.ui.staff.staffProgressionSortRank
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import com.dorredor.ui.theme.PddWarning
import com.dorredor.ui.theme.PddWarningMuted

@Composable
fun KitchenScreen(
    viewModel: StaffOrdersViewModel = viewModel(),
    onOpenOrder: (Long) -> Unit,
) {
    // The index runs from 0 to 2 in the order of the tab titles. It lives in remember, not the
    // view model, so it lasts across recompositions but not past the composable leaving the tree.
    var selectedTabIndex by remember { mutableStateOf(0) }
    // The order of these titles must match the when branches below and the index 2 check in the
    // effect, or a tab would show the wrong content.
    val tabs = listOf("Incoming", "Received", "Progressions")

    // Only the view model's general refresh is hooked here; the progressions list is reloaded by
    // the effect below.
    RefreshOnResume(viewModel::refresh)

    // Keyed on the tab index, the effect restarts on every tab change, so progressions reload each
    // time tab 2 is picked and on first composition if it starts there; picking tab 0 or 1 does
    // nothing.
    LaunchedEffect(selectedTabIndex) {
        if (selectedTabIndex == 2) {
            viewModel.refreshProgressions()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(PddBackground)) {
        // The indicator indexes tabPositions with selectedTabIndex, so the index must stay inside
        // the tabs list.
        TabRow(
            selectedTabIndex = selectedTabIndex,
            containerColor = PddSurface,
            contentColor = PddText,
            indicator = { tabPositions ->
                TabRowDefaults.Indicator(
                    Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                    color = PddAuthPrimary,
                )
            },
        ) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTabIndex == index,
                    onClick = { selectedTabIndex = index },
                    text = { 
                        Text(
                            title,
                        )
                    },
                )
            }
        }

        Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // With no else branch, an index outside 0..2 would leave the content area blank.
            when (selectedTabIndex) {
                0 -> IncomingOrdersTab(viewModel, onOpenOrder)
                1 -> ReceivedOrdersTab(viewModel, onOpenOrder)
                2 -> ProgressionsTab(viewModel, onOpenOrder)
            }
        }
    }
}

@Composable
fun IncomingOrdersTab(viewModel: StaffOrdersViewModel, onOpenOrder: (Long) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the order whose decline dialog is open; null means no dialog is shown.
    val declineTarget = remember { mutableStateOf<OrderDto?>(null) }

    // Only pending orders, highest id first, so ids 4, 9 and 6 list as 9, 6, 4.
    val sortedOrders = state.orders.filter { it.status == OrderStatus.PENDING }
        .sortedByDescending { it.id }

    // On confirm, the target is cleared before declineOrder runs, so the dialog closes whatever
    // the decline call does.
    declineTarget.value?.let { order ->
        StaffDeclineReasonDialog(
            onDismiss = { declineTarget.value = null },
            onConfirm = { reason ->
                declineTarget.value = null
                viewModel.declineOrder(order.id, reason)
            },
            reasons = state.declineReasons,
        )
    }

    // showStatus is false because every card in this tab is pending, so a status label would say
    // nothing new.
    KitchenOrdersList(
        isLoading = state.isLoading,
        error = state.error,
        orders = sortedOrders,
        emptyMessage = "No incoming orders for today.",
    ) { order ->
        KitchenOrderCard(
            orderId = order.id,
            items = order.kitchenItemLines(),
            notes = order.notes.orEmpty(),
            showStatus = false,
            onOpen = { onOpenOrder(order.id) },
            actionButtons = {
                IncomingOrderActions(order, viewModel, declineTarget)
            }
        )
    }
}

@Composable
fun ReceivedOrdersTab(viewModel: StaffOrdersViewModel, onOpenOrder: (Long) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Received orders first, then those already being prepared; oldest first within each group
    val sortedOrders = state.orders.filter { it.status == OrderStatus.RECEIVED || it.status == OrderStatus.PREPARING }
        .sortedWith(
            compareBy<OrderDto> { if (it.status == OrderStatus.RECEIVED) 0 else 1 }
                .thenBy { it.id },
        )

    // For example, RECEIVED #7, PREPARING #3 and RECEIVED #5 list as #5, #7, #3.
    KitchenOrdersList(
        isLoading = state.isLoading,
        error = state.error,
        orders = sortedOrders,
        emptyMessage = "No orders in today's kitchen queue.",
    ) { order ->
        val isProcessing = order.status == OrderStatus.PREPARING
        // Orders already being prepared get the muted warning background, and the same flag tells
        // ReceivedOrderButton which action to offer.
        KitchenOrderCard(
            orderId = order.id,
            status = order.status.staffDisplayLabel(),
            items = order.kitchenItemLines(),
            notes = order.notes.orEmpty(),
            backgroundColor = if (isProcessing) PddWarningMuted else PddSurfaceElevated,
            onOpen = { onOpenOrder(order.id) },
            actionButtons = {
                ReceivedOrderButton(order, isProcessing, viewModel)
            }
        )
    }
}

@Composable
fun ProgressionsTab(viewModel: StaffOrdersViewModel, onOpenOrder: (Long) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Orders are grouped by staffProgressionSortRank, and within a rank the highest id comes
    // first.
    val sortedOrders = state.progressionOrders.sortedWith(
        compareBy<OrderDto> { staffProgressionSortRank(it.status) }
            .thenByDescending { it.id },
    )

    // The separate progression loading and error fields mean a main-list refresh or error does not
    // affect this tab. The empty trailing lambda gives these cards no action buttons.
    KitchenOrdersList(
        isLoading = state.progressionsLoading,
        error = state.progressionsError,
        orders = sortedOrders,
        emptyMessage = "No ready or in-progress orders for today.",
    ) { order ->
        KitchenOrderCard(
            orderId = order.id,
            status = order.status.staffDisplayLabel(),
            items = order.kitchenItemLines(),
            notes = order.notes.orEmpty(),
            onOpen = { onOpenOrder(order.id) },
        ) {}
    }
}

@Composable
private fun KitchenOrdersList(
    isLoading: Boolean,
    error: String?,
    orders: List<OrderDto>,
    emptyMessage: String,
    card: @Composable (OrderDto) -> Unit,
) {
    // The spinner replaces the content only when nothing is loaded yet; during a refresh with
    // orders already on hand, the existing list stays visible.
    if (isLoading && orders.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = PddAuthPrimary)
        }
    } else {
        Column {
            // Any error is shown above the list or the empty message, so stale orders can appear
            // together with an error.
            if (error != null) {
                Text(error, color = PddError, modifier = Modifier.padding(bottom = 8.dp))
            }
            if (orders.isEmpty()) {
                Text(emptyMessage, color = PddTextSecondary)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Order ids are the item keys, so they must be unique within the list, since
                    // LazyColumn rejects duplicate keys; keys also keep each card's state tied to
                    // its order when the sort moves it.
                    items(orders, key = { it.id }) { order ->
                        card(order)
                    }
                }
            }
        }
    }
}

/**
 * The status text appears only when showStatus is true and status is not blank, so the empty
 * default hides it. A null onOpen leaves out the view button.
 */
@Composable
fun KitchenOrderCard(
    orderId: Long,
    status: String = "",
    showStatus: Boolean = true,
    items: List<String>,
    notes: String,
    backgroundColor: Color = PddSurfaceElevated,
    onOpen: (() -> Unit)? = null,
    actionButtons: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Order #$orderId",
                color = PddText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            if (showStatus && status.isNotBlank()) {
                Text(
                    text = status,
                    color = PddTextSecondary,
                    fontSize = 14.sp,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Each item line is prefixed with "- " and drawn in fixed black, not a theme colour.
        items.forEach { item ->
            Text(
                "- $item",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Blank or whitespace-only notes add neither the note nor its spacer.
        if (notes.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Note: $notes",
                color = PddWarning,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        
        Spacer(Modifier.height(16.dp))
        actionButtons()
        // The view button always comes after any action buttons, spaced 8dp below them.
        onOpen?.let { OrderViewButton(it, Modifier.padding(top = 8.dp)) }
    }
}

// Falls back to flavour, size and category when a line has no description
private fun OrderDto.kitchenItemLines(): List<String> =
    lines.map { line ->
        val description = line.description.ifBlank {
            // For example, a line with quantity 2, a blank description, flavour "Mint", size ""
            // and category "Ice" becomes "2x Mint Ice"; if all three are blank, the result is just
            // "2x ".
            listOf(line.flavourName, line.sizeName, line.categoryName)
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }
        "${line.quantity}x $description"
    }
