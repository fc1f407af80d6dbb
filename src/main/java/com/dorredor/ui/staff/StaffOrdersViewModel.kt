/*
 * Holds the staff order screen's state in one StateFlow and reloads it from the order and catalog
 * repositories. Construction runs refresh once and runs it again from each live order update
 * callback, and every successful status change also calls refresh. refresh loads orders and
 * decline reasons, then starts refreshProgressions in a separate coroutine with its own loading
 * and error fields. The accept, mark and decline actions all go through updateStatus.
 */
package com.dorredor.ui.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.repository.CatalogRepository
import com.dorredor.data.repository.OrderRepository
import com.dorredor.di.AppContainer
import com.dorredor.live.collectLiveOrderUpdates
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StaffOrdersViewModel : ViewModel() {
    private val orderRepository: OrderRepository = AppContainer.orderRepository
    private val catalogRepository: CatalogRepository = AppContainer.catalogRepository
    private val _state = MutableStateFlow(StaffOrdersUiState())
    val state: StateFlow<StaffOrdersUiState> = _state.asStateFlow()

    init {
        refresh()
        collectLiveOrderUpdates {
            refresh()
        }
    }

    fun setSearch(query: String) {
        _state.update { it.copy(query = query) }
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears any earlier error before loading. A failed orders load sets the error again,
            // but a failed reasons load keeps the previous decline reasons and sets no error.
            _state.update { it.copy(isLoading = true, error = null) }
            val ordersResult = orderRepository.staffOrders()
            // This runs after the orders call returns, not in parallel, so neither result is
            // applied until both calls finish.
            val reasonsResult = catalogRepository.declineReasons()

            ordersResult
                .onSuccess { orders -> _state.update { it.copy(isLoading = false, orders = orders) } }
                .onFailure { error -> _state.update { it.copy(isLoading = false, error = error.message) } }

            reasonsResult
                .onSuccess { reasons ->
                    _state.update {
                        it.copy(declineReasons = resolveStaffDeclineReasons(reasons))
                    }
                }

            // Launches its own coroutine, so this refresh does not wait for progressions to load.
            refreshProgressions()
        }
    }

    fun refreshProgressions() {
        viewModelScope.launch {
            _state.update { it.copy(progressionsLoading = true, progressionsError = null) }
            orderRepository.staffProgressionOrders()
                .onSuccess { progressions ->
                    _state.update { it.copy(progressionOrders = progressions, progressionsLoading = false) }
                }
                .onFailure { error ->
                    _state.update { it.copy(progressionsLoading = false, progressionsError = error.message) }
                }
        }
    }

    /**
     * On failure only the error is set; nothing reloads, so the lists keep their last values.
     */
    fun updateStatus(orderId: Long, status: OrderStatus, note: String? = null) {
        viewModelScope.launch {
            orderRepository.staffUpdateStatus(orderId, status, note)
                .onSuccess { refresh() }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    // Accepting moves a new order into the kitchen's Waiting list.
    fun accept(orderId: Long) = updateStatus(orderId, OrderStatus.RECEIVED)

    fun markPreparing(orderId: Long) = updateStatus(orderId, OrderStatus.PREPARING)

    fun markReady(orderId: Long) = updateStatus(orderId, OrderStatus.READY)

    /**
     * The reason supplies both the target status and the note sent with it.
     */
    fun declineOrder(orderId: Long, reason: StaffDeclineReason) {
        updateStatus(orderId = orderId, status = reason.status, note = reason.note)
    }
}
