/*
 * Holds the vehicle-management screen's state in a StateFlow and updates it from repository calls
 * run in viewModelScope. Construction triggers refresh, which loads vehicles and delivery staff
 * together. Each change action sets a busy marker, calls the repository, and then either re-runs
 * refresh and posts a feedback message, or records the error. clearFeedback lets the screen
 * dismiss a message it has shown.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.repository.ManagementRepository
import com.dorredor.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagementVehiclesViewModel : ViewModel() {
    private val repository: ManagementRepository = AppContainer.managementRepository
    private val _state = MutableStateFlow(ManagementVehiclesUiState())
    val state: StateFlow<ManagementVehiclesUiState> = _state.asStateFlow()

    init {
        // This works because property initializers and init blocks run in declaration order, so
        // _state already exists when refresh updates it.
        refresh()
    }

    fun clearFeedback() {
        _state.update { it.copy(errorMessage = null, feedbackMessage = null) }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only errorMessage is cleared here, so a feedback message set by an action stays
            // visible while the list reloads.
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            val vehiclesResult = repository.listVehicles()
            // The two loads run one after the other, so the staff request starts only after the
            // vehicles request returns.
            val staffResult = repository.listDeliveryStaff()
            // When both loads fail, the vehicles error message is the one shown; a failed list
            // becomes empty rather than keeping earlier data.
            val error = listOf(vehiclesResult, staffResult).firstOrNull { it.isFailure }?.exceptionOrNull()?.message
            _state.update {
                it.copy(
                    vehicles = vehiclesResult.getOrDefault(emptyList()),
                    deliveryStaff = staffResult.getOrDefault(emptyList()),
                    isLoading = false,
                    errorMessage = error
                )
            }
        }
    }

    fun assignVehicle(vehicleId: Long, bikerId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(isAssigning = true, errorMessage = null, feedbackMessage = null) }
            repository.assignVehicle(vehicleId, bikerId)
                .onSuccess {
                    // refresh launches its own coroutine and returns at once, so the busy flag and
                    // feedback below are set before the reload finishes.
                    refresh()
                    _state.update { state -> state.copy(isAssigning = false, feedbackMessage = "Vehicle assigned") }
                }
                .onFailure { error ->
                    _state.update { it.copy(isAssigning = false, errorMessage = error.message) }
                }
        }
    }

    fun clearVehicle(vehicleId: Long) {
        viewModelScope.launch {
            _state.update { it.copy(isAssigning = true, errorMessage = null, feedbackMessage = null) }
            repository.clearVehicle(vehicleId)
                .onSuccess {
                    refresh()
                    _state.update { state -> state.copy(isAssigning = false, feedbackMessage = "Assignment cleared") }
                }
                .onFailure { error ->
                    _state.update { it.copy(isAssigning = false, errorMessage = error.message) }
                }
        }
    }

    fun createVehicle(registrationNumber: String, name: String?) {
        viewModelScope.launch {
            _state.update { it.copy(isCreating = true, errorMessage = null, feedbackMessage = null) }
            // Whitespace is trimmed, and a blank name is sent as null, so "  " becomes null.
            repository.createVehicle(registrationNumber.trim(), name?.trim()?.takeIf { it.isNotBlank() })
                .onSuccess {
                    refresh()
                    _state.update { state -> state.copy(isCreating = false, feedbackMessage = "Vehicle added") }
                }
                .onFailure { error ->
                    _state.update { it.copy(isCreating = false, errorMessage = error.message ?: "Failed to add vehicle") }
                }
        }
    }

    fun deleteVehicle(vehicleId: Long) {
        viewModelScope.launch {
            // The vehicle id is stored instead of a flag, so the screen can mark which row is
            // being deleted.
            _state.update { it.copy(deletingVehicleId = vehicleId, errorMessage = null, feedbackMessage = null) }
            repository.deleteVehicle(vehicleId)
                .onSuccess {
                    refresh()
                    _state.update { state -> state.copy(deletingVehicleId = null, feedbackMessage = "Vehicle removed") }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            deletingVehicleId = null,
                            errorMessage = error.message ?: "Failed to delete vehicle"
                        )
                    }
                }
        }
    }
}
