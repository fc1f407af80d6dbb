/*
 * Holds the clearance screen state and drives it from the management repository: it loads the
 * clock book on creation and logs staff in or out. Each action sets a busy flag, clears old
 * messages and calls the repository. It then writes rows, feedback or the failure message back
 * into one state flow.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.model.Role
import com.dorredor.data.remote.StaffLogInRequest
import com.dorredor.data.remote.StaffLogOutRequest
import com.dorredor.data.repository.ManagementRepository
import com.dorredor.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagementClearanceViewModel : ViewModel() {
    private val managementRepository: ManagementRepository = AppContainer.managementRepository
    private val _state = MutableStateFlow(ManagementClearanceUiState())
    val state: StateFlow<ManagementClearanceUiState> = _state.asStateFlow()

    init {
        // Starts the first clock-book load as soon as the view model is created.
        refresh()
    }

    fun clearFeedback() {
        _state.update { it.copy(error = null, feedback = null) }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only error is cleared here, so feedback from a previous action stays visible during
            // a reload.
            _state.update { it.copy(isLoading = true, error = null) }
            managementRepository.listClockBook()
                .onSuccess { rows -> _state.update { it.copy(rows = rows, isLoading = false) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    fun logIn(staffId: Long, role: Role) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, error = null, feedback = null) }
            managementRepository.logInStaff(staffId, StaffLogInRequest(role))
                .onSuccess {
                    // refresh launches its own coroutine, so the list reload runs alongside this
                    // update rather than before it. isSubmitting clears at once, while isLoading
                    // stays true until the reload finishes.
                    refresh()
                    _state.update { s -> s.copy(isSubmitting = false, feedback = "Logged in") }
                }
                .onFailure { e -> _state.update { it.copy(isSubmitting = false, error = e.message) } }
        }
    }

    fun logOut(staffId: Long, role: Role, outcome: String, notes: String?) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, error = null, feedback = null) }
            // Notes are trimmed and blank ones are sent as null, so "  " becomes no note.
            managementRepository.logOutStaff(staffId, StaffLogOutRequest(role, outcome, notes?.trim()?.ifBlank { null }))
                .onSuccess {
                    refresh()
                    _state.update { s -> s.copy(isSubmitting = false, feedback = "Logged out") }
                }
                .onFailure { e -> _state.update { it.copy(isSubmitting = false, error = e.message) } }
        }
    }
}
