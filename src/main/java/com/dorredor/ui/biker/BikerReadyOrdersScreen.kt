/*
 * Shows the biker's list of orders that are READY or ASSIGNED, sorted by id and narrowed by a
 * search query, with each order's actions routed to BikerViewModel or to the caller. The screen
 * collects the view model's state, asks for one refresh when it enters composition, and derives
 * both lists again on every recomposition. The query is held only in local remembered state, so
 * the view model never sees it.
 */
package com.dorredor.ui.biker

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.client.ClientCatalogSearchBox
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted

@Composable
fun BikerReadyOrdersScreen(onViewOnMap: (orderId: Long) -> Unit, viewModel: BikerViewModel) {
    // Collection follows the lifecycle, so state updates are not collected while the screen is
    // below the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // remember keeps the query across recompositions but not across configuration changes or
    // leaving the screen, so it then resets to empty.
    var searchQuery by remember { mutableStateOf("") }
    // The Unit key makes the refresh run once per entry into composition rather than on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    // Sorting by id keeps rows in a fixed order whatever order the state delivers, e.g. ids 7, 3,
    // 5 show as 3, 5, 7.
    val orders = state.orders
        .filter {
            it.status == OrderStatus.READY || it.status == OrderStatus.ASSIGNED
        }
        .sortedBy { it.id }
    // Both lists are kept so the empty messages below can tell "nothing to pick up" apart from
    // "search hid everything".
    val filteredOrders = orders.filter { o ->
        o.matchesBikerSearch(searchQuery)
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Home",
            style = MaterialTheme.typography.headlineMedium,
            color = PddAuthText,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        )
        Text(
            text = "Ready and assigned orders at the bakery — tap Load to pick up",
            style = MaterialTheme.typography.bodyMedium,
            color = PddAuthTextMuted,
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 4.dp),
        )
        ClientCatalogSearchBox(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
        )
        ErrorText(state.error, Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        // Branch order matters: loading hides the list even when orders exist, and an empty base
        // list wins over an empty search result, e.g. two READY orders with an unmatched query
        // show "No orders match your search."
        when {
            state.isLoading -> CircularProgressIndicator(Modifier.padding(24.dp), color = PddAuthPrimary)
            orders.isEmpty() -> {
                Text(
                    text = "No orders ready for pickup.",
                    color = PddAuthTextMuted,
                    modifier = Modifier.padding(20.dp),
                )
            }
            filteredOrders.isEmpty() -> {
                Text(
                    text = "No orders match your search.",
                    color = PddAuthTextMuted,
                    modifier = Modifier.padding(20.dp),
                )
            }
            else -> {
                LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                    // Keying by id ties each row's state to its order across refreshes; ids must
                    // be unique or LazyColumn throws.
                    items(filteredOrders, key = { it.id }) { order ->
                        ReadyOrderItem(
                            order = order,
                            onLoad = { viewModel.loadOrder(order.id) },
                            onViewOnMap = { onViewOnMap(order.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Only the load and map actions do anything from this card; unload, en route, delivered and failed
 * are passed as no-ops.
 */
@Composable
private fun ReadyOrderItem(order: OrderDto, onLoad: () -> Unit, onViewOnMap: () -> Unit) {
    BikerOrderCard(
        order,
        BikerOrderCardContext.HOME_READY,
        onLoad = onLoad,
        onUnload = {},
        onEnRoute = {},
        onDelivered = {},
        onFailed = {},
        onMap = onViewOnMap,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
    )
}
