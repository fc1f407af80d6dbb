/*
 * Shows the signed-in client's orders, with a search box, a loading or empty state and a sheet for
 * rating an order. Orders come from the ViewModel's state flow, collected with lifecycle
 * awareness. Each recomposition filters them by the search text and then sorts them. The list is
 * refreshed when `userId` changes and again on resume. Tapping rate on a card stores that order in
 * `rateTarget`, which opens the rating sheet. An effect clears `rateTarget` once the refreshed
 * orders carry that order's review.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.components.RefreshOnResume
import com.dorredor.ui.orders.OrderViewButton
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder

/**
 * The ViewModel key includes `userId`, so each user gets a separate ViewModel instance rather than
 * sharing one in the same store.
 */
@Composable
fun ClientOrdersScreen(
    userId: Long,
    onOpenOrder: (Long) -> Unit,
    viewModel: ClientOrdersViewModel = viewModel(key = "client_orders_$userId"),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Held with `remember`, so the query starts empty each time the screen enters composition.
    var searchQuery by remember { mutableStateOf("") }
    // Non-null means the rating sheet is open for this order; it holds the order object captured
    // when rate was tapped.
    var rateTarget by remember { mutableStateOf<OrderDto?>(null) }
    // Recomputed on every recomposition: orders are filtered by the query first and then sorted,
    // so sorting only touches matches.
    val filteredOrders = state.orders.filter { it.matchesClientSearch(searchQuery) }.sortedForClientList()

    LaunchedEffect(userId) { viewModel.refresh() }
    RefreshOnResume(viewModel::refresh)

    // `isSubmitting` is true only while the ViewModel's `ratingOrderId` equals this sheet's order
    // id.
    rateTarget?.let { order ->
        ClientOrderRateSheet(
            orderId = order.id,
            isSubmitting = state.ratingOrderId == order.id,
            onDismiss = { rateTarget = null },
            onSubmit = { rating, comment -> viewModel.submitReview(order.id, rating, comment) },
        )
    }

    // Close the rating sheet once the submitted review shows up in the refreshed orders.
    LaunchedEffect(state.ratingOrderId, state.orders) {
        // This re-runs whenever `ratingOrderId` or `orders` changes, and does nothing when no
        // sheet is open. Example: a submit for order 7 sets `ratingOrderId` to 7. When it returns
        // to null and order 7 in the list has a non-null `reviewRating`, the sheet closes. If
        // `reviewRating` is still null, the sheet stays open.
        val target = rateTarget ?: return@LaunchedEffect
        if (state.ratingOrderId == null &&
            state.orders.firstOrNull { it.id == target.id }?.reviewRating != null
        ) {
            rateTarget = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PddAuthBackground),
    ) {
        Text(
            "My Orders",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = PddAuthText,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        )

        ClientCatalogSearchBox(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
        )

        ErrorText(state.error, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))

        state.message?.let {
            Text(
                it,
                color = PddAuthPrimary,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        when {
            // Branch order matters. Loading hides everything else. An empty order list is checked
            // before the filtered list, so a client with no orders sees the "no orders yet" text
            // even while a query is typed.
            state.isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.padding(24.dp),
                    color = PddAuthPrimary,
                )
            }

            state.orders.isEmpty() -> {
                Text(
                    "No orders yet — order something tasty!",
                    color = PddAuthTextMuted,
                    modifier = Modifier.padding(20.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            filteredOrders.isEmpty() -> {
                Text(
                    "No orders match your search.",
                    color = PddAuthTextMuted,
                    modifier = Modifier.padding(20.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            else -> {
                LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                    // Rows are keyed by order id, which LazyColumn requires to be unique. This
                    // keeps each row's state attached to its order when sorting or filtering moves
                    // it.
                    items(filteredOrders, key = { it.id }) { order ->
                        ClientOrderCard(
                            order = order,
                            onRateClick = { rateTarget = order },
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        )
                        OrderViewButton(onClick = { onOpenOrder(order.id) }, modifier = Modifier.padding(horizontal = 20.dp))
                    }
                }
            }
        }
    }
}

/**
 * The horizontal padding is appended after the caller's modifier, so modifiers passed in are
 * applied first.
 */
@Composable
internal fun ClientOrderDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier.padding(horizontal = 20.dp),
        color = PddClientBorder,
    )
}
