/*
 * Turns order and order-line data into the labels, colors and flags the client order screens show,
 * and sorts and searches lists of orders. Statuses map to colors through two parallel mappings,
 * and the profile color reuses the accent mapping. Search is built on the label helpers below, so
 * changing a label's format also changes which queries match.
 */
package com.dorredor.ui.client

import androidx.compose.ui.graphics.Color
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.data.remote.OrderLineDto
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddInfo
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddWarning

/**
 * Each part is trimmed and blank parts are dropped before joining, so quantity 2 with description
 * "Pizza", a blank size and flavour "Cheese" gives "2× Pizza · Cheese".
 */
fun OrderLineDto.clientItemLabel(): String {
    val parts = listOf(
        description.trim(),
        sizeName.trim(),
        flavourName.trim(),
    ).filter { it.isNotBlank() }
    val item = parts.joinToString(" · ")
    return "${quantity}× $item"
}

fun OrderDto.clientDeliveryAddress(): String =
    landmark?.takeIf { it.isNotBlank() } ?: "No delivery address"

fun OrderDto.clientOrderCardBackground(): Color =
    PddAuthBackground

/**
 * This matches the accent mapping below except for the first group, which gets a neutral border
 * instead of the primary color.
 */
fun OrderStatus.clientOrderCardBorder(): Color = when (this) {
    OrderStatus.PENDING,
    OrderStatus.RECEIVED,
    OrderStatus.PREPARING,
    -> PddClientBorder
    OrderStatus.READY,
    OrderStatus.ASSIGNED,
    OrderStatus.PICKED_UP,
    -> PddWarning
    OrderStatus.EN_ROUTE -> PddInfo
    OrderStatus.DELIVERED,
    OrderStatus.COMPLETED,
    -> PddSuccess
    OrderStatus.DELIVERY_FAILED,
    OrderStatus.CANCELLED,
    OrderStatus.UNAVAILABLE,
    OrderStatus.TRY_LATER,
    -> PddError
}

fun OrderStatus.clientOrderCardAccent(): Color = when (this) {
    OrderStatus.PENDING,
    OrderStatus.RECEIVED,
    OrderStatus.PREPARING,
    -> PddAuthPrimary
    OrderStatus.READY,
    OrderStatus.ASSIGNED,
    OrderStatus.PICKED_UP,
    -> PddWarning
    OrderStatus.EN_ROUTE -> PddInfo
    OrderStatus.DELIVERED,
    OrderStatus.COMPLETED,
    -> PddSuccess
    OrderStatus.DELIVERY_FAILED,
    OrderStatus.CANCELLED,
    OrderStatus.UNAVAILABLE,
    OrderStatus.TRY_LATER,
    -> PddError
}

fun OrderDto.clientPlacedAtLabel(): String {
    // The date part is kept only when the text before 'T' is exactly 10 characters; otherwise the
    // whole raw value is shown.
    val datePart = createdAt.substringBefore('T').takeIf { it.length == 10 } ?: createdAt
    // With no 'T' the time part is empty and fails the length check, so only the date is returned.
    // Otherwise fractional seconds and a trailing 'Z' are cut, so "YYYY-MM-DDThh:mm:ss.sssZ"
    // becomes "YYYY-MM-DD · hh:mm:ss".
    val timePart = createdAt.substringAfter('T', "")
        .substringBefore('.')
        .substringBefore('Z')
        .takeIf { it.length >= 5 }
    return if (timePart != null) "$datePart · $timePart" else datePart
}

fun OrderDto.profileStatusLine(): String {
    val label = when (status) {
        OrderStatus.PENDING -> "Waiting for kitchen"
        OrderStatus.RECEIVED -> "Received by kitchen"
        OrderStatus.PREPARING -> "Being prepared"
        OrderStatus.READY,
        OrderStatus.ASSIGNED,
        -> "Ready for delivery"
        OrderStatus.PICKED_UP -> "Out for delivery"
        OrderStatus.EN_ROUTE -> "On the way"
        OrderStatus.DELIVERED,
        OrderStatus.COMPLETED,
        -> "Delivered"
        OrderStatus.DELIVERY_FAILED -> "Delivery failed"
        OrderStatus.CANCELLED -> "Cancelled"
        OrderStatus.UNAVAILABLE -> "Unavailable"
        OrderStatus.TRY_LATER -> "Try again later"
    }
    val note = statusNote?.takeIf { it.isNotBlank() }
    return when {
        // The note is attached by comparing label text, so renaming one of these three labels
        // above stops its note from showing.
        note != null && label in listOf("Cancelled", "Unavailable", "Try again later") -> "$label — $note"
        else -> label
    }
}

fun OrderDto.profileStatusColor(): Color =
    status.clientOrderCardAccent()

fun OrderStatus.isDeliveredForRating(): Boolean =
    this == OrderStatus.DELIVERED || this == OrderStatus.COMPLETED

/**
 * An order can be rated only once it is delivered or completed and has no existing rating.
 */
fun OrderDto.canRateOrder(): Boolean =
    status.isDeliveredForRating() && reviewRating == null

fun OrderDto.clientRatingStars(): String =
    reviewRating?.let { clientRatingStarsFromValue(it) } ?: ""

/**
 * A rating of 3 gives three filled and two hollow stars, and any rating above 5 gives five filled
 * stars.
 */
fun clientRatingStarsFromValue(rating: Int): String =
    "★".repeat(rating.coerceIn(0, 5)) + "☆".repeat((5 - rating).coerceAtLeast(0))

/**
 * Orders with the latest updatedAt come first, and ties are broken by the higher id.
 */
fun List<OrderDto>.sortedForClientList(): List<OrderDto> =
    sortedWith(
        compareByDescending<OrderDto> { it.updatedAt }
            .thenByDescending { it.id },
    )

/**
 * A blank query matches every order. Underscores in the status name become spaces, so "picked up"
 * matches PICKED_UP.
 */
fun OrderDto.matchesClientSearch(query: String): Boolean {
    if (query.isBlank()) return true
    val q = query.trim().lowercase()
    if (id.toString().contains(q)) return true
    if (status.name.lowercase().replace('_', ' ').contains(q)) return true
    if (orderTotal.toPlainString().contains(q)) return true
    if (itemsTotal.toPlainString().contains(q)) return true
    if (deliveryFare.toPlainString().contains(q)) return true
    if (clientPlacedAtLabel().lowercase().contains(q)) return true
    if (clientDeliveryAddress().lowercase().contains(q)) return true
    if (notes?.lowercase()?.contains(q) == true) return true
    return lines.any { line ->
        line.clientItemLabel().lowercase().contains(q) ||
            line.description.lowercase().contains(q) ||
            line.categoryName.lowercase().contains(q)
    }
}
