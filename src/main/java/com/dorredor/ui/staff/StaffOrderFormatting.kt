package com.dorredor.ui.staff

import com.dorredor.data.model.OrderStatus

/**
 * Staff wording for each status, the same words as the staff chip and timeline.
 */
fun OrderStatus.staffDisplayLabel(): String = when (this) {
    OrderStatus.PENDING -> "New"
    OrderStatus.RECEIVED -> "Received"
    OrderStatus.PREPARING -> "Processing"
    OrderStatus.READY -> "Ready"
    OrderStatus.ASSIGNED -> "Awaiting pickup"
    OrderStatus.PICKED_UP -> "Loaded"
    OrderStatus.EN_ROUTE -> "En route"
    OrderStatus.DELIVERED -> "Delivered"
    OrderStatus.COMPLETED -> "Completed"
    OrderStatus.UNAVAILABLE -> "Unavailable"
    OrderStatus.TRY_LATER -> "Try again later"
    OrderStatus.CANCELLED -> "Cancelled"
    OrderStatus.DELIVERY_FAILED -> "Delivery failed"
}

/** New orders, on the Home tab. */
fun isStaffHomeOrder(status: OrderStatus): Boolean = status == OrderStatus.PENDING

/** Accepted orders still in the kitchen, on the Waiting tab. */
fun isStaffWaitingOrder(status: OrderStatus): Boolean =
    status == OrderStatus.RECEIVED || status == OrderStatus.PREPARING

/** Orders ready at the bakery, with or without a biker assigned. */
fun isStaffReadyOrder(status: OrderStatus): Boolean =
    status == OrderStatus.READY || status == OrderStatus.ASSIGNED

/** Orders that have left with the biker, delivered or not. */
fun isStaffTrackingOrder(status: OrderStatus): Boolean =
    status == OrderStatus.PICKED_UP || status == OrderStatus.EN_ROUTE ||
        status == OrderStatus.DELIVERY_FAILED || status == OrderStatus.DELIVERED ||
        status == OrderStatus.COMPLETED

/** Ready orders wait for the biker to pick them up; staff take no further step. */
fun isStaffReadyForHandoffToBiker(status: OrderStatus): Boolean = isStaffReadyOrder(status)

/**
 * The status line on a staff list card. New orders get none, since the accept button speaks for them.
 */
fun staffOrderStatusLabel(status: OrderStatus): String? =
    if (status == OrderStatus.PENDING) null else "Status: ${status.staffDisplayLabel()}"

/**
 * Staff can decline an order until it is ready.
 */
fun canStaffDecline(status: OrderStatus): Boolean =
    status == OrderStatus.PENDING || status == OrderStatus.RECEIVED || status == OrderStatus.PREPARING

/**
 * The kitchen's next step: accept, start preparing, mark ready. Null once the order is with the biker.
 */
fun staffNextStatus(status: OrderStatus): OrderStatus? = when (status) {
    OrderStatus.PENDING -> OrderStatus.RECEIVED
    OrderStatus.RECEIVED -> OrderStatus.PREPARING
    OrderStatus.PREPARING -> OrderStatus.READY
    else -> null
}

/**
 * Label of the button that moves an order to nextStatus.
 */
fun staffAdvanceButtonLabel(nextStatus: OrderStatus): String = when (nextStatus) {
    OrderStatus.RECEIVED -> "Accept order"
    OrderStatus.PREPARING -> "Mark preparing"
    OrderStatus.READY -> "Mark ready"
    else -> nextStatus.staffDisplayLabel()
}

/**
 * Progressions run from ready to delivered: orders still at the bakery first, then those on the
 * road, failed deliveries, and finished ones last (cf. staffTrackingSortRank).
 */
fun staffProgressionSortRank(status: OrderStatus): Int = when (status) {
    OrderStatus.READY, OrderStatus.ASSIGNED -> 0
    OrderStatus.PICKED_UP -> 1
    OrderStatus.EN_ROUTE -> 2
    OrderStatus.DELIVERY_FAILED -> 3
    OrderStatus.DELIVERED, OrderStatus.COMPLETED -> 4
    else -> 5
}
