/*
 * Pairs a flavour's numeric id with its name, shaped like ExpenseTypeDto.
 */
package com.dorredor.data.remote

data class FlavourDto(
    val id: Long,
    val name: String,
)
