/*
 * Holds the fleet map's vehicle locations as observable state, loading them once on creation and
 * again on each live biker location update. Each refresh runs in viewModelScope and writes its
 * loading flag, result or error into the one shared state flow.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import com.dorredor.live.collectLiveBikerLocations
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagementFleetMapViewModel : ViewModel() {
    private val repository = AppContainer.managementRepository

    private val _state = MutableStateFlow(ManagementFleetMapUiState())
    val state: StateFlow<ManagementFleetMapUiState> = _state.asStateFlow()

    init {
        refresh()
        collectLiveBikerLocations { refresh() }
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only while no locations are held yet; later refreshes keep the
            // current map on screen and just clear the old error.
            _state.update { it.copy(isLoading = it.locations.isEmpty(), error = null) }
            // On failure the previous locations and lastUpdated stay, so the map still shows the
            // last known positions beside the message.
            repository.vehicleLocations().fold(
                onSuccess = { locations ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            locations = locations,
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
