/*
 * Text and filter helpers for the biker views: order line summaries, a fallback delivery address,
 * which orders appear as overview pins, and a case-insensitive search across many order fields.
 */
package com.dorredor.ui.biker

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.data.remote.OrderLineDto

fun OrderLineDto.bikerItemSummary(): String {
    // Blank parts are dropped before joining, so a line with no size or flavour reads like "2×
    // Cake" with no extra spaces.
    val name = listOf(description.trim(), sizeName.trim(), flavourName.trim())
        .filter { it.isNotBlank() }
        .joinToString(" ")
    return "${quantity}× $name"
}

/**
 * The landmark is the only address source, and a null or blank landmark gives a fixed placeholder.
 */
fun OrderDto.bikerDeliveryAddress(): String =
    landmark?.takeIf { it.isNotBlank() } ?: "No delivery address"

/** Orders shown as pins on the biker map overview. */
fun OrderDto.isBikerMapOverviewPin(): Boolean =
    bikerId != null && status != OrderStatus.DELIVERY_FAILED &&
        status != OrderStatus.DELIVERED && status != OrderStatus.COMPLETED

fun OrderDto.matchesBikerSearch(query: String): Boolean {
    val q = query.trim().lowercase()
    // A blank or whitespace-only query matches every order.
    if (q.isBlank()) return true
    if (id.toString().contains(q)) return true
    if (clientUsername.lowercase().contains(q)) return true
    if (clientPhone?.lowercase()?.contains(q) == true) return true
    // Underscores in status names count as spaces, so "picked up" finds PICKED_UP.
    if (status.name.lowercase().replace('_', ' ').contains(q)) return true
    // toPlainString avoids exponent notation, so a total of 12.50 matches the query "12.5".
    if (orderTotal.toPlainString().contains(q)) return true
    if (bikerDeliveryAddress().lowercase().contains(q)) return true
    return lines.any { line ->
        line.bikerItemSummary().lowercase().contains(q) ||
            line.description.lowercase().contains(q) ||
            line.categoryName.lowercase().contains(q)
    }
}
