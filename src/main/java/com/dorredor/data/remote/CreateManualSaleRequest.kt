package com.dorredor.data.remote

import java.math.BigDecimal

data class CreateManualSaleRequest(
    val amount: BigDecimal,
    val reference: String?,
    val notes: String?,
)
