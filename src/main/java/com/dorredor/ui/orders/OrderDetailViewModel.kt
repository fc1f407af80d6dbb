/*
 * Loads one order for a detail screen and applies client, staff or biker actions to it, publishing
 * all results through one StateFlow of OrderDetailUiState. The mode decides which repository call
 * fetches the order and which extra lists load with it. Construction starts a refresh and
 * subscribes to live order events so the screen reloads on server changes. On success, each action
 * replaces the order and sets a message; on failure, it records the error text.
 */
package com.dorredor.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.Role
import com.dorredor.di.AppContainer
import com.dorredor.live.collectLiveOrderUpdates
import com.dorredor.ui.staff.resolveStaffDeclineReasons
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrderDetailViewModel(
    private val orderId: Long,
    private val mode: OrderDetailMode,
) : ViewModel() {
    private val orderRepository = AppContainer.orderRepository
    private val catalogRepository = AppContainer.catalogRepository
    private val adminRepository = AppContainer.adminRepository
    /**
     * Every write below goes through update, which applies each change to the latest value so
     * concurrent loads and actions keep each other's fields.
     */
    private val _state = MutableStateFlow(OrderDetailUiState())
    val state: StateFlow<OrderDetailUiState> = _state.asStateFlow()

    init {
        refresh()
        // An event with no order id is treated as concerning every order, so it reloads this one
        // too.
        collectLiveOrderUpdates { event ->
            if (event.orderId == null || event.orderId == orderId) {
                refresh()
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only error is cleared; the previous order, lists and message stay visible while
            // reloading.
            _state.update { it.copy(isLoading = true, error = null) }
            val result = when (mode) {
                OrderDetailMode.CLIENT -> orderRepository.clientOrder(orderId)
                OrderDetailMode.STAFF -> orderRepository.staffOrder(orderId)
                // Bikers can only list their assigned orders, so the order is picked from that
                // list; if it is absent, mapCatching turns the error call into a failed result
                // shown as the error.
                OrderDetailMode.BIKER -> orderRepository.bikerOrders().mapCatching { list ->
                    list.find { it.id == orderId } ?: error("Order not assigned to you")
                }
            }
            result
                .onSuccess { order -> _state.update { it.copy(isLoading = false, order = order) } }
                .onFailure { error -> _state.update { it.copy(isLoading = false, error = error.message) } }

            if (mode == OrderDetailMode.CLIENT) {
                catalogRepository.products().onSuccess { products ->
                    _state.update { it.copy(products = products) }
                }
            }
            // Failures of these secondary loads are not reported; the earlier lists simply remain.
            if (mode == OrderDetailMode.STAFF) {
                adminRepository.listUsers()
                    .onSuccess { users ->
                        _state.update {
                            // Only enabled users holding the BIKER role are offered for
                            // assignment.
                            it.copy(bikers = users.filter { user -> Role.BIKER in user.roles && user.enabled })
                        }
                    }
                catalogRepository.declineReasons()
                    .onSuccess { reasons ->
                        _state.update { it.copy(declineReasons = resolveStaffDeclineReasons(reasons)) }
                    }
            }
        }
    }

    fun cancelOrder() {
        viewModelScope.launch {
            orderRepository.cancelOrder(orderId)
                .onSuccess { updated -> _state.update { it.copy(order = updated, message = "Cancelled") } }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    fun substituteLine(lineId: Long, productId: Long, quantity: Int) {
        viewModelScope.launch {
            orderRepository.substituteLine(orderId, lineId, productId, quantity)
                .onSuccess { order -> _state.update { it.copy(order = order, message = "Line updated") } }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    fun staffUpdateStatus(status: OrderStatus, note: String? = null) {
        viewModelScope.launch {
            orderRepository.staffUpdateStatus(orderId, status, note)
                .onSuccess { order -> _state.update { it.copy(order = order, message = "Status → ${status.name}") } }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    fun assignBiker(bikerId: Long) {
        viewModelScope.launch {
            // The assign call returns no order, so refresh reloads it; refresh only launches
            // another coroutine, so the message is set before that reload finishes.
            orderRepository.assignBiker(bikerId, listOf(orderId))
                .onSuccess {
                    refresh()
                    _state.update { it.copy(message = "Biker assigned") }
                }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    fun bikerUpdateStatus(status: OrderStatus) {
        viewModelScope.launch {
            // The message shows the status the server returned, whereas staffUpdateStatus shows
            // the requested one.
            orderRepository.bikerUpdateStatus(orderId, status)
                .onSuccess { order -> _state.update { it.copy(order = order, message = "Status → ${order.status.name}") } }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }
}
