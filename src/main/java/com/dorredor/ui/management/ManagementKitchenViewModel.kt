/*
 * Loads kitchen activities into a state flow on creation and again whenever a live dashboard
 * refresh fires. Each refresh launches in viewModelScope, clears the error, then stores either the
 * fetched activities or the failure message.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import com.dorredor.live.collectLiveDashboardRefresh
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagementKitchenViewModel : ViewModel() {
    private val repository = AppContainer.managementRepository

    private val _state = MutableStateFlow(ManagementKitchenUiState())
    val state: StateFlow<ManagementKitchenUiState> = _state.asStateFlow()

    init {
        refresh()
        collectLiveDashboardRefresh { refresh() }
    }

    fun refresh() {
        viewModelScope.launch {
            // Loading is shown only until the first activities arrive; later refreshes keep the
            // old data visible.
            _state.update { it.copy(isLoading = it.activities == null, error = null) }
            repository.kitchenActivities().fold(
                onSuccess = { activities ->
                    _state.update { it.copy(isLoading = false, activities = activities) }
                },
                onFailure = { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                },
            )
        }
    }
}
