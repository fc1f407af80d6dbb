/*
 * Loads accounting expenses and expense types into one observable UI state and records new
 * expenses. refresh runs on creation and again after each successful save. It fetches the types,
 * then the expenses from the first of the month two years back through today, and totals what was
 * paid this month. createExpense checks the amount before any repository call and reports whether
 * the saved payment falls in the current month.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountingExpensesViewModel : ViewModel() {
    private val repository = AppContainer.managementRepository

    private val _state = MutableStateFlow(AccountingExpensesUiState())
    val state: StateFlow<AccountingExpensesUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // The loading flag is set only while no expenses are held, so a refresh after a save
            // keeps the current list visible.
            _state.update { it.copy(isLoading = it.expenses.isEmpty(), errorMessage = null) }
            val today = LocalDate.now()
            // For example, on the 17th of a month this gives the 1st of that same month two years
            // earlier.
            val listFrom = today.minusYears(2).withDayOfMonth(1).toString()
            val listTo = today.toString()
            // A failure here is ignored, so the previous types stay and the expense fetch still
            // runs.
            repository.expenseTypes().onSuccess { types ->
                _state.update { it.copy(expenseTypes = types) }
            }
            repository.accountingExpenses(listFrom, listTo)
                .onSuccess { expenses ->
                    // Total of the expenses paid in the current calendar month
                    val monthTotal = expenses.filter {
                        // Dates that fail to parse are left out of the total rather than failing
                        // the whole refresh.
                        val d = runCatching { LocalDate.parse(it.datePaid) }.getOrNull()
                        d != null && d.year == today.year && d.month == today.month
                    }.fold(BigDecimal.ZERO) { acc, item -> acc + item.amount }
                    _state.update {
                        it.copy(
                            isLoading = false,
                            monthTotal = monthTotal,
                            expenses = expenses.sortedByDescending { item -> item.datePaid },
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
        }
    }

    fun createExpense(
        expenseTypeId: Long,
        amountText: String,
        expenseDate: String,
        datePaid: String,
        notes: String,
    ) {
        val amount = amountText.trim().toBigDecimalOrNull()
        // Blank, non-numeric, zero or negative input such as "0" or "-5" is rejected before any
        // coroutine starts.
        if (amount == null || amount <= BigDecimal.ZERO) {
            _state.update { it.copy(errorMessage = "Enter a valid amount") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, errorMessage = null, message = null) }
            repository.createExpense(expenseTypeId, amount, expenseDate, datePaid, notes)
                .onSuccess { saved ->
                    val paid = runCatching { LocalDate.parse(saved.datePaid) }.getOrNull()
                    val today = LocalDate.now()
                    val isCurrentMonth = paid != null && paid.year == today.year && paid.month == today.month
                    val msg = if (isCurrentMonth) "Expense saved"
                    else "Expense saved for ${saved.datePaid} — applies to that period, not this month"
                    _state.update { it.copy(isSaving = false, message = msg) }
                    // The save message is kept because refresh clears only errorMessage.
                    refresh()
                }
                .onFailure { error ->
                    _state.update { it.copy(isSaving = false, errorMessage = error.message) }
                }
        }
    }

    fun clearMessage() = _state.update { it.copy(errorMessage = null, message = null) }
}
