package com.dorredor.ui.staff

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.DeclineReasonDto

/**
 * The built-in decline reasons, used until the server's list has loaded.
 */
val staffDeclineReasons: List<StaffDeclineReason> = listOf(
    StaffDeclineReason(
        label = "Out of stock",
        subtitle = "An item in this order has run out",
        status = OrderStatus.UNAVAILABLE,
        note = "An item in your order is out of stock.",
    ),
    StaffDeclineReason(
        label = "No delivery to this address",
        subtitle = "The address is outside the delivery area",
        status = OrderStatus.UNAVAILABLE,
        note = "We cannot deliver to this address.",
    ),
    StaffDeclineReason(
        label = "Not available today",
        subtitle = "The kitchen cannot make this order today",
        status = OrderStatus.UNAVAILABLE,
        note = "This order is not available today.",
    ),
    StaffDeclineReason(
        label = "Kitchen too busy",
        subtitle = "Ask the client to try again later",
        status = OrderStatus.TRY_LATER,
        note = "The kitchen is busy right now. Please try again later.",
    ),
    StaffDeclineReason(
        label = "Cancel order",
        subtitle = "Cancel the order for another reason",
        status = OrderStatus.CANCELLED,
        note = "Your order was cancelled by the bakery.",
    ),
)

/**
 * An empty server list falls back to the built-in reasons.
 */
fun resolveStaffDeclineReasons(reasons: List<DeclineReasonDto>): List<StaffDeclineReason> =
    reasons.map { StaffDeclineReason(it.label, it.subtitle, it.status, it.note) }
        .ifEmpty { staffDeclineReasons }
