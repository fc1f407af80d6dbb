/*
 * Holds the state of a screen that lists bikers with uncleared batches and lets staff clear one
 * biker's batch through the management repository. Each action runs in viewModelScope and
 * publishes updated copies of ManagementUiState. A successful clear starts a new load, so the list
 * stays current.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagementViewModel : ViewModel() {
    private val repository = AppContainer.managementRepository
    private val _state = MutableStateFlow(ManagementUiState())
    val state: StateFlow<ManagementUiState> = _state.asStateFlow()

    init {
        refreshBikers()
    }

    fun refreshBikers() {
        viewModelScope.launch {
            // The spinner shows only when no bikers are loaded yet. On a refresh, the existing
            // rows stay visible, and any earlier error is dropped.
            _state.update { it.copy(isLoading = it.unclearedBikers.isEmpty(), error = null) }
            repository.unclearedBikers()
                .onSuccess { bikers -> _state.update { it.copy(isLoading = false, unclearedBikers = bikers) } }
                .onFailure { error -> _state.update { it.copy(isLoading = false, error = error.message) } }
        }
    }

    fun clearBikerBatch(bikerId: Long, batchDate: String, note: String?) {
        // Identifies the batch being cleared. For example, biker 7 with batch "B" gives "7-B", so
        // the UI can tell which row is busy.
        val key = "$bikerId-$batchDate"
        viewModelScope.launch {
            _state.update { it.copy(clearingKey = key, actionMessage = null) }
            repository.clearBikerBatch(bikerId, batchDate, note)
                .onSuccess {
                    _state.update { it.copy(clearingKey = null, actionMessage = "Cleared $batchDate for biker") }
                    // Reloads the list so the cleared batch leaves it. This call launches its own
                    // coroutine.
                    refreshBikers()
                }
                .onFailure { error ->
                    _state.update { it.copy(clearingKey = null, actionMessage = error.message) }
                }
        }
    }

    fun clearActionMessage() = _state.update { it.copy(actionMessage = null) }
}
