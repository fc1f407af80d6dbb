/*
 * Pairs an expense type's numeric id with its name.
 */
package com.dorredor.data.remote

data class ExpenseTypeDto(
    val id: Long,
    val name: String,
)
