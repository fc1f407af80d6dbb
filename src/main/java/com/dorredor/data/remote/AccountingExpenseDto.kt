/*
 * Holds one expense record: its type's id and name, a BigDecimal amount, date strings and optional
 * notes.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class AccountingExpenseDto(
    val id: Long,
    val expenseTypeId: Long,
    val expenseTypeName: String,
    val amount: BigDecimal,
    val expenseDate: String,
    val datePaid: String,
    val notes: String? = null,
    val createdAt: String
)
