/*
 * Holds the sales screen's state in one StateFlow and loads today's sales from the management
 * repository when the view model is created and after each recorded manual sale. addManualSale
 * checks the amount before anything else, then submits in viewModelScope, sets a success message
 * and reloads. Failures from either call go into the same error field.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.repository.ManagementRepository
import com.dorredor.di.AppContainer
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Today's sales, plus manual sales entered at the till.
 */
class AccountingSalesViewModel : ViewModel() {
    private val repository: ManagementRepository = AppContainer.managementRepository

    private val _state = MutableStateFlow(AccountingSalesUiState())
    val state: StateFlow<AccountingSalesUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // isLoading becomes true only when no sales are shown yet, so a reload keeps the old
            // list on screen instead of a spinner.
            _state.update { it.copy(isLoading = it.sales.isEmpty(), error = null) }
            repository.accountingTodaySales()
                .onSuccess { sales -> _state.update { it.copy(isLoading = false, sales = sales) } }
                .onFailure { error -> _state.update { it.copy(isLoading = false, error = error.message) } }
        }
    }

    fun addManualSale(amountText: String, reference: String, notes: String) {
        val amount = amountText.trim().toBigDecimalOrNull()
        // Rejects blank, non-numeric, zero and negative amounts without calling the repository;
        // for example " 12.50 " parses to 12.50 and goes on, while "0" or "abc" only set the
        // error.
        if (amount == null || amount <= BigDecimal.ZERO) {
            _state.update { it.copy(error = "Enter a valid amount") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isSubmitting = true, error = null, message = null) }
            repository.addManualSale(amount, reference, notes)
                .onSuccess {
                    _state.update { it.copy(isSubmitting = false, message = "Sale recorded") }
                    refresh()
                }
                .onFailure { error -> _state.update { it.copy(isSubmitting = false, error = error.message) } }
        }
    }
}
