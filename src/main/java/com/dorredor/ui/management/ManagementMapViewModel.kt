/*
 * Keeps the management map's biker locations current by fetching once on creation and again
 * whenever the live location callback fires. Each fetch cancels the one still running, so only the
 * newest result is written to the state flow.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.repository.ManagementRepository
import com.dorredor.di.AppContainer
import com.dorredor.live.collectLiveBikerLocations
import java.time.LocalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagementMapViewModel : ViewModel() {
    private val repository: ManagementRepository = AppContainer.managementRepository
    private val _state = MutableStateFlow(ManagementMapUiState())
    val state: StateFlow<ManagementMapUiState> = _state.asStateFlow()
    /**
     * Tracks the running fetch so the next refresh can cancel it.
     */
    private var refreshJob: Job? = null

    init {
        refresh()
        collectLiveBikerLocations { refresh() }
    }

    fun refresh() {
        // A newer refresh replaces the fetch still running, so an older answer never lands last.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // The spinner shows only while no locations are loaded yet; later refreshes keep the
            // old pins on screen.
            _state.update { it.copy(isLoading = it.locations.isEmpty(), error = null) }
            // ensureActive throws if this job was cancelled while the request ran, so a superseded
            // result reaches neither branch. lastUpdated is LocalTime text such as 14:03:27.123.
            repository.bikerLocations()
                .also { ensureActive() }
                .onSuccess { locations -> _state.update { it.copy(isLoading = false, locations = locations, lastUpdated = LocalTime.now().toString()) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }
}
