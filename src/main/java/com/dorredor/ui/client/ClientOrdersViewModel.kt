/*
 * Keeps the client's order list in one state flow that the UI watches. It loads the list from the
 * order repository and reloads it whenever the live-update callback fires. Loads and review
 * submissions both run in the ViewModel's scope. Each one first sets a progress marker, then turns
 * the repository result into either new data or an error text. A successful review puts the
 * returned order into the current list instead of reloading everything.
 */
package com.dorredor.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.repository.OrderRepository
import com.dorredor.data.repository.orderReviewError
import com.dorredor.di.AppContainer
import com.dorredor.live.collectLiveOrderUpdates
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClientOrdersViewModel : ViewModel() {

    private val orderRepository: OrderRepository = AppContainer.orderRepository

    private val _state = MutableStateFlow(ClientOrdersUiState())
    val state: StateFlow<ClientOrdersUiState> = _state.asStateFlow()

    init {
        // Each live update triggers a full reload, which empties the list until the new result
        // arrives.
        collectLiveOrderUpdates { refresh() }
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update {
                it.copy(isLoading = true, error = null, message = null, orders = emptyList())
            }
            orderRepository.clientOrders().fold(
                onSuccess = { list ->
                    _state.update { it.copy(isLoading = false, orders = list.sortedForClientList()) }
                },
                onFailure = { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
            )
        }
    }

    fun submitReview(orderId: Long, rating: Int, comment: String?) {
        viewModelScope.launch {
            _state.update { it.copy(ratingOrderId = orderId, error = null, message = null) }
            // The comment is trimmed and sent as null when blank, so "  " becomes null.
            orderRepository.submitOrderReview(orderId, rating, comment?.trim()?.takeIf { it.isNotBlank() }).fold(
                onSuccess = { updated ->
                    _state.update { s ->
                        val merged = s.orders.map { o -> if (o.id == updated.id) updated else o }
                        // If no order has the returned id, the list keeps its contents and is only
                        // re-sorted.
                        s.copy(
                            ratingOrderId = null,
                            orders = merged.sortedForClientList(),
                            message = "Thanks for your feedback!"
                        )
                    }
                },
                onFailure = { e ->
                    _state.update {
                        it.copy(
                            ratingOrderId = null,
                            error = orderReviewError(e)
                        )
                    }
                }
            )
        }
    }
}
