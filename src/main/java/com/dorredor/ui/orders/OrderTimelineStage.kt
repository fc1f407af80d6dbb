/*
 * Pairs a stage label with a predicate selecting its statuses.
 */
package com.dorredor.ui.orders

import com.dorredor.data.model.OrderStatus

data class OrderTimelineStage(
    val label: String,
    val matches: (OrderStatus) -> Boolean
)
