/*
 * Loads accounting adjustments from the repository when created and reloads them after each
 * successful save, publishing every change as a copied AccountingAdjustmentsUiState through a
 * StateFlow. Both refresh and createAdjustment run in viewModelScope and report failures through
 * the error field, while clearMessage resets error and success text once shown.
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
import java.math.BigDecimal
import java.time.LocalDate

class AccountingAdjustmentsViewModel : ViewModel() {
    private val repository: ManagementRepository = AppContainer.managementRepository

    private val _state = MutableStateFlow(AccountingAdjustmentsUiState())
    val state: StateFlow<AccountingAdjustmentsUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Only a first load, with an empty list, shows the loading state, so a reload keeps
            // the current list on screen.
            _state.update { it.copy(isLoading = it.adjustments.isEmpty(), error = null) }
            // Lists adjustments from the first day of the month two years back up to today
            val today = LocalDate.now()
            // LocalDate.toString gives ISO yyyy-MM-dd text, the form both range bounds are passed
            // in.
            val listFrom = today.minusYears(2).withDayOfMonth(1).toString()
            val listTo = today.toString()
            repository.accountingAdjustments(listFrom, listTo)
                .onSuccess { adjustments ->
                    _state.update { it.copy(isLoading = false, adjustments = adjustments.sortedByDescending { a -> a.adjustmentDate }) }
                }
                .onFailure { error -> _state.update { it.copy(isLoading = false, error = error.message) } }
        }
    }

    fun createAdjustment(effect: String, amountText: String, notes: String, onDone: (Boolean) -> Unit = {}) {
        val amount = amountText.trim().toBigDecimalOrNull()
        // Zero, negative or unparsable input is rejected before any request, and the callback gets
        // false at once.
        if (amount == null || amount <= BigDecimal.ZERO) {
            _state.update { it.copy(error = "Enter a valid amount") }
            onDone(false)
            return
        }
        viewModelScope.launch {
            // Clears old error and message so only this attempt's result is shown.
            _state.update { it.copy(isSubmitting = true, error = null, message = null) }
            repository.createAdjustment(effect, amount, notes)
                .onSuccess {
                    _state.update { current -> current.copy(isSubmitting = false, message = "Adjustment saved") }
                    // Reloads the list so it includes the new adjustment; onDone runs without
                    // waiting for that reload.
                    refresh()
                    onDone(true)
                }
                .onFailure { error -> _state.update { it.copy(isSubmitting = false, error = error.message) }; onDone(false) }
        }
    }

    /**
     * Called once the error or message has been shown.
     */
    fun clearMessage() { _state.update { it.copy(error = null, message = null) } }
}
