/*
 * Shows the bakery staff's orders for one of four tabs. It takes the view model's order list and
 * keeps only the orders whose status fits the tab. It then keeps those that match the search text
 * and sorts them with a comparator chosen per tab. Order cards send accept, mark-preparing and
 * mark-ready clicks back to the view model by order id, and send view clicks to the onOpenOrder
 * callback. The private rank functions at the end feed those comparators, so orders group by stage
 * before they are ordered by id. The search text is local remembered state and is not held by the
 * view model.
 */
package com.dorredor.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.biker.matchesBikerSearch
import com.dorredor.ui.client.ClientCatalogSearchBox
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.components.RefreshOnResume
import com.dorredor.ui.orders.OrderViewButton
import com.dorredor.ui.theme.PddAccepted
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthSecondary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted

/**
 * The tab drives four things: which statuses are listed, the header texts, the sort order and
 * which action buttons a card shows. The onOpenOrder callback receives only the order id.
 */
@Composable
fun StaffOrdersScreen(tab: StaffTab, viewModel: StaffOrdersViewModel, onOpenOrder: (Long) -> Unit) {
    // Each new state value recomposes the screen, and the filtering and sorting below run again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    var searchQuery by remember { mutableStateOf("") }
    // This list is rebuilt on every recomposition, including each keystroke in the search box,
    // because nothing here memoizes it.
    val orders = state.orders
        .filter { order ->
            when (tab) {
                // The tab filter runs before the search filter, so a search only narrows the
                // current tab and never reaches orders in other tabs.
                StaffTab.HOME -> isStaffHomeOrder(order.status)
                StaffTab.WAITING -> isStaffWaitingOrder(order.status)
                StaffTab.READY -> isStaffReadyOrder(order.status)
                StaffTab.TRACKING -> isStaffTrackingOrder(order.status)
            }
        }
        .filter { order -> order.matchesBikerSearch(searchQuery) }
        .sortedWith(staffTabSort(tab))
    // The refresh is passed as a bound reference to viewModel.
    RefreshOnResume(viewModel::refresh)
    Column(Modifier.fillMaxSize().background(PddAuthBackground)) {
        Text(
            when (tab) {
                StaffTab.HOME -> "Home"
                StaffTab.WAITING -> "Waiting"
                StaffTab.READY -> "Ready"
                StaffTab.TRACKING -> "Tracking"
            },
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            color = PddAuthText,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            when (tab) {
                StaffTab.HOME -> "New orders — accept to move to Waiting"
                StaffTab.WAITING -> "Received orders — mark preparing, then ready"
                StaffTab.READY -> "Ready at the bakery — waiting for biker pickup"
                StaffTab.TRACKING -> "Out for delivery with the biker"
            },
            Modifier.padding(horizontal = 20.dp).padding(bottom = 4.dp),
            color = PddAuthTextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each edit writes searchQuery, which triggers a recomposition and refilters the list.
        ClientCatalogSearchBox(searchQuery, { searchQuery = it })
        ErrorText(state.error, Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        // Loading is checked first, so the spinner replaces the whole list while isLoading is
        // true, even when orders from an earlier load are still in state.
        if (state.isLoading) {
            CircularProgressIndicator(Modifier.padding(24.dp), color = PddAuthPrimary)
        } else if (orders.isEmpty()) {
            // A non-blank query takes priority over the tab's own message. Whitespace alone counts
            // as no search. The else branch covers TRACKING.
            val emptyMessage =
                when {
                    searchQuery.isNotBlank() -> "No orders match your search."
                    tab == StaffTab.HOME -> "No new orders right now."
                    tab == StaffTab.WAITING -> "No orders waiting in the kitchen."
                    tab == StaffTab.READY -> "No orders ready for pickup."
                    else -> "No orders out for delivery."
                }
            Text(
                emptyMessage,
                Modifier.padding(20.dp),
                color = PddAuthTextMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                // Keying by id keeps each card's identity when the list is re-sorted. Ids must be
                // unique in the list, because LazyColumn rejects duplicate keys.
                items(orders, key = { it.id }) { order ->
                    Card(
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = PddAuthSecondary),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            // The status appears as the raw enum constant name, for example
                            // PICKED_UP.
                            Text(
                                "Order #${order.id} · ${order.status.name}",
                                fontWeight = FontWeight.Bold,
                                color = PddAuthText,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // When there is no client username, the card skips that line instead
                            // of showing a placeholder.
                            order.clientUsername?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PddAuthTextMuted,
                                )
                            }
                            // Kotlin's String.format uses the default locale, so a total of 150.5
                            // shows as ₱150.50 in many locales and with a comma decimal separator
                            // in others.
                            Text(
                                "₱${"%.2f".format(order.orderTotal)}",
                                color = PddAuthPrimary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Each line renders as quantity, ×, then description, joined by
                            // commas: quantities 2 and 1 give "2× A, 1× B". A null list hides the
                            // row, but an empty list still draws an empty text.
                            order.lines?.let { items ->
                                Text(
                                    items.joinToString(", ") { "${it.quantity}× ${it.description}" },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PddAuthTextMuted,
                                )
                            }
                            // Only statuses that have a label get this extra line.
                            staffOrderStatusLabel(order.status)?.let { statusMessage ->
                                Text(
                                    statusMessage,
                                    Modifier.padding(top = 4.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PddAuthTextMuted,
                                )
                            }
                            // This note depends only on the order's status, not on the tab.
                            if (isStaffReadyForHandoffToBiker(order.status)) {
                                Text(
                                    "Status will move to On the way when the biker picks up.",
                                    Modifier.padding(top = 4.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = PddAuthTextMuted,
                                )
                            }
                            // Each branch checks the status again, even though the tab filter
                            // already did, so a button appears only for a status its action
                            // applies to.
                            when (tab) {
                                StaffTab.HOME ->
                                    if (isStaffHomeOrder(order.status)) {
                                        Button(
                                            onClick = { viewModel.accept(order.id) },
                                            enabled = !state.isLoading,
                                            modifier = Modifier.padding(top = 8.dp),
                                            colors = ButtonDefaults.buttonColors(containerColor = PddAuthPrimary),
                                        ) {
                                            Text("Accept order", fontWeight = FontWeight.Bold)
                                        }
                                    }
                                StaffTab.WAITING ->
                                    if (isStaffWaitingOrder(order.status)) {
                                        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // Both buttons appear together for every waiting
                                            // order. Each one passes only the order id to the view
                                            // model.
                                            Button(
                                                onClick = { viewModel.markPreparing(order.id) },
                                                enabled = !state.isLoading,
                                                colors = ButtonDefaults.buttonColors(containerColor = PddAuthPrimary),
                                            ) { Text("Mark preparing", fontWeight = FontWeight.Bold) }
                                            Button(
                                                onClick = { viewModel.markReady(order.id) },
                                                enabled = !state.isLoading,
                                                colors = ButtonDefaults.buttonColors(containerColor = PddAccepted),
                                            ) { Text("Mark ready", fontWeight = FontWeight.Bold) }
                                        }
                                    }
                                // READY and TRACKING offer no staff action; their cards have only
                                // the view button below.
                                StaffTab.READY -> Unit
                                StaffTab.TRACKING -> Unit
                            }
                            // Every card gets the view button, whatever the tab or status.
                            OrderViewButton({ onOpenOrder(order.id) }, Modifier.padding(top = 8.dp))
                        }
                    }
                }
            }
        }
    }
}

// Home shows newest first; the other tabs group by stage rank, then by id.
private fun staffTabSort(tab: StaffTab): Comparator<OrderDto> =
    when (tab) {
        // Sorts by id, largest first: ids 5, 9 and 7 come out as 9, 7, 5.
        StaffTab.HOME -> compareByDescending { it.id }
        // The rank is compared first and id ascending only breaks ties. RECEIVED #12, PREPARING #3
        // and RECEIVED #4 sort as #4, #12, #3.
        StaffTab.WAITING -> compareBy({ staffWaitingSortRank(it.status) }, { it.id })
        StaffTab.READY -> compareBy({ staffReadySortRank(it.status) }, { it.id })
        StaffTab.TRACKING -> compareBy({ staffTrackingSortRank(it.status) }, { it.id })
    }

/**
 * Any status other than RECEIVED or PREPARING gets rank 2, so it sorts after both.
 */
private fun staffWaitingSortRank(status: OrderStatus): Int =
    when (status) {
        OrderStatus.RECEIVED -> 0
        OrderStatus.PREPARING -> 1
        else -> 2
    }

/**
 * READY orders come before ASSIGNED ones. Every other status shares rank 2 at the end.
 */
private fun staffReadySortRank(status: OrderStatus): Int =
    when (status) {
        OrderStatus.READY -> 0
        OrderStatus.ASSIGNED -> 1
        else -> 2
    }

/**
 * DELIVERED and COMPLETED share rank 3 and so sort only by id between themselves. For example,
 * DELIVERED #8 lands before COMPLETED #9, which lands before DELIVERED #10. Any status not listed
 * gets rank 4 and goes last.
 */
private fun staffTrackingSortRank(status: OrderStatus): Int =
    when (status) {
        OrderStatus.PICKED_UP -> 0
        OrderStatus.EN_ROUTE -> 1
        OrderStatus.DELIVERY_FAILED -> 2
        OrderStatus.DELIVERED,
        OrderStatus.COMPLETED -> 3
        else -> 4
    }
