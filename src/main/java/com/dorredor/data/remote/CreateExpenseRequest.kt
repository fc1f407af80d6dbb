package com.dorredor.data.remote

import java.math.BigDecimal

data class CreateExpenseRequest(
    val expenseTypeId: Long,
    val amount: BigDecimal,
    val expenseDate: String,
    val datePaid: String,
    val notes: String?,
)
