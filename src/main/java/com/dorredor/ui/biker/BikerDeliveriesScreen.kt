/*
 * Shows a biker's delivery list. It collects the view model's state, keeps only orders that are in
 * one of six list statuses and have a biker id, and sorts them by status rank, then by id. A local
 * search query narrows this list for display. Two derived flags decide whether the trip-start
 * button appears and whether location tracking runs, and tracking is synced through a disposable
 * effect keyed on one of them. Each shown order becomes an action card whose callbacks pass that
 * order's id back to the view model or the navigation lambdas.
 */
package com.dorredor.ui.biker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.auth.AuthPrimaryButton
import com.dorredor.ui.client.ClientCatalogSearchBox
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.orders.OrderViewButton
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted


@Composable
fun BikerDeliveriesScreen(
    onViewOnMap: (Long) -> Unit,
    onOpenOrder: (Long) -> Unit,
    viewModel: BikerViewModel
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes are not observed in
    // the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable, so the query resets if the composition is
    // recreated, for example after a configuration change.
    var searchQuery by remember { mutableStateOf("") }

    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    val myListStatuses = setOf(
        OrderStatus.ASSIGNED,
        OrderStatus.PICKED_UP,
        OrderStatus.EN_ROUTE,
        OrderStatus.DELIVERY_FAILED,
        OrderStatus.DELIVERED,
        OrderStatus.COMPLETED
    )
    // Orders with a matching status but a null bikerId are dropped. When two orders share a rank,
    // the lower id comes first, so ids 7 and 3 appear as 3 then 7.
    val orders = state.orders
        .filter { order ->
            order.status in myListStatuses && order.bikerId != null
        }
        .sortedWith(compareBy({ myListSortRank(it.status) }, { it.id }))
    // The search filter runs after the status filter, so the empty-list messages below can tell
    // "nothing loaded" apart from "nothing matches".
    val visibleOrders = orders.filter { it.matchesBikerSearch(searchQuery) }

    // The start button shows while at least one order is still ASSIGNED or PICKED_UP.
    val pendingTripStart = orders.any { order ->
        order.status == OrderStatus.PICKED_UP || order.status == OrderStatus.ASSIGNED
    }
    val shouldTrack = orders.any { it.isOnDeliveryRun() }

    // When shouldTrack flips, onDispose runs stopLocationTracking before the effect re-syncs with
    // the new value. Leaving the screen also stops tracking.
    DisposableEffect(shouldTrack) {
        viewModel.syncLocationTracking(context, shouldTrack)
        onDispose { viewModel.stopLocationTracking() }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            "My List",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = PddAuthText,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
        )
        ClientCatalogSearchBox(
            searchQuery,
            { searchQuery = it }
        )
        ErrorText(state.error, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        if (pendingTripStart) {
            Box(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Disabled while state.isLoading is true.
                AuthPrimaryButton(
                    text = "Start deliveries",
                    onClick = viewModel::startTrip,
                    enabled = !state.isLoading
                )
            }
        }
        when {
            // Loading is checked first, so the spinner replaces both empty messages and the list
            // until loading ends.
            state.isLoading -> {
                CircularProgressIndicator(
                    color = PddAuthPrimary,
                    modifier = Modifier.padding(24.dp)
                )
            }
            // Means no order passed the status and biker filter, whatever the query.
            orders.isEmpty() -> {
                Text(
                    "No loaded orders. Load ready orders from Home.",
                    color = PddAuthTextMuted,
                    modifier = Modifier.padding(20.dp)
                )
            }
            // Reached only when orders exist but the current query filters them all out.
            visibleOrders.isEmpty() -> {
                Text(
                    "No orders match your search.",
                    color = PddAuthTextMuted,
                    modifier = Modifier.padding(20.dp)
                )
            }
            else -> {
                LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                    // Orders without a card context are not shown
                    val cards = visibleOrders.mapNotNull { order ->
                        order.bikerCardContext()?.let { order to it }
                    }
                    // Keying by order id keeps each card's identity when the sort order changes.
                    // LazyColumn keys must be unique, so duplicate ids in the list would fail
                    // here.
                    items(cards, key = { it.first.id }) { (order, ctx) ->
                        BikerOrderActionCard(
                            order = order,
                            context = ctx,
                            viewModel = viewModel,
                            onOpenOrder = onOpenOrder,
                            onViewOnMap = onViewOnMap
                        )
                    }
                }
            }
        }
    }
}

/**
 * Every callback captures order.id. Delivered and failed both go through updateStatus with
 * different target statuses, while loading, unloading and en route use their own view model calls.
 */
@Composable
private fun BikerOrderActionCard(
    order: OrderDto,
    context: BikerOrderCardContext,
    viewModel: BikerViewModel,
    onOpenOrder: (Long) -> Unit,
    onViewOnMap: (Long) -> Unit
) = Column(Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) {
    BikerOrderCard(
        order,
        context,
        onLoad = { viewModel.loadOrder(order.id) },
        onUnload = { viewModel.unloadOrder(order.id) },
        onEnRoute = { viewModel.markEnRoute(order.id) },
        onDelivered = { viewModel.updateStatus(order.id, OrderStatus.DELIVERED) },
        onFailed = { viewModel.updateStatus(order.id, OrderStatus.DELIVERY_FAILED) },
        onMap = { onViewOnMap(order.id) },
    )
    OrderViewButton(onClick = { onOpenOrder(order.id) })
}
