/*
 * Holds everything an expenses screen shows as one value: loading and saving flags, the fetched
 * expenses and types, two optional messages and a month total.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.AccountingExpenseDto
import com.dorredor.data.remote.ExpenseTypeDto
import java.math.BigDecimal

/**
 * The defaults describe the first state: still loading, nothing fetched, no messages and a total
 * of zero.
 */
data class AccountingExpensesUiState(
    val isLoading: Boolean = true,
    val expenses: List<AccountingExpenseDto> = emptyList(),
    val expenseTypes: List<ExpenseTypeDto> = emptyList(),
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null,
    val monthTotal: BigDecimal = BigDecimal.ZERO
)
