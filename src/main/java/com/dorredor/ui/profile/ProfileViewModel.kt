/*
 * Loads the client's orders into a StateFlow of ProfileUiState for the profile screen. Nothing
 * loads until refresh is called, so state stays at its loading default until then. Each call
 * launches a coroutine in viewModelScope that clears the error, fetches through the order
 * repository, and publishes either the sorted list or the failure message.
 */
package com.dorredor.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import com.dorredor.ui.client.sortedForClientList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {
    private val orderRepository = AppContainer.orderRepository

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // Keep already loaded orders visible; only show loading when there is nothing yet.
            _state.update {
                it.copy(isLoading = it.orders.isEmpty(), error = null)
            }
            // On failure the previous orders stay in state, so a failed reload shows the error
            // alongside the old list.
            orderRepository.clientOrders()
                .onSuccess { list ->
                    _state.update { s ->
                        s.copy(
                            isLoading = false,
                            orders = list.sortedForClientList(),
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }
}
