/*
 * Loads staff biker locations into a StateFlow of StaffBikerMapUiState, once at construction and
 * again on each refresh call. A failed fetch sets the error but keeps the prior locations and
 * lastUpdated, so the last good positions stay visible.
 */
package com.dorredor.ui.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StaffBikerMapViewModel : ViewModel() {

    private val orderRepository = AppContainer.orderRepository

    private val _state = MutableStateFlow(StaffBikerMapUiState())
    val state: StateFlow<StaffBikerMapUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // The loading flag is set only on the first load; later refreshes clear the error but
            // keep the current locations.
            _state.update { it.copy(isLoading = it.locations.isEmpty(), error = null) }
            orderRepository.staffBikerLocations().fold(
                onSuccess = { list ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            locations = list,
                            lastUpdated = LocalTime.now().toString(),
                        )
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                },
            )
        }
    }
}
