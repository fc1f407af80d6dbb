/*
 * Maps order statuses onto ordered lists of labelled timeline stages for client, staff, kitchen
 * and staff-home views. Each stage holds a predicate, so one stage can cover several statuses,
 * such as READY and ASSIGNED. The *For functions choose a list for the current status and swap in
 * failure or closure stages where needed. timelineIndexFor then finds that status's position in
 * the chosen list, while orderTimelineTone classifies a status without any list.
 */
package com.dorredor.ui.orders

import com.dorredor.data.model.OrderStatus

/**
 * List order is progress order, and timelineIndexFor takes the first stage that matches.
 */
val clientOrderTimelineStages: List<OrderTimelineStage> = listOf(
    OrderTimelineStage(label = "Order placed") { it == OrderStatus.PENDING },
    OrderTimelineStage(label = "Received") { it == OrderStatus.RECEIVED },
    OrderTimelineStage(label = "Preparing") { it == OrderStatus.PREPARING },
    OrderTimelineStage(label = "Ready for pickup") { it == OrderStatus.READY || it == OrderStatus.ASSIGNED },
    OrderTimelineStage(label = "Loaded") { it == OrderStatus.PICKED_UP },
    OrderTimelineStage(label = "En route") { it == OrderStatus.EN_ROUTE },
    OrderTimelineStage(label = "Delivered") { it == OrderStatus.DELIVERED || it == OrderStatus.COMPLETED }
)

/**
 * This list starts at RECEIVED, so PENDING matches no stage and timelineIndexFor falls back to
 * index 0.
 */
val staffProgressOrderTimelineStages: List<OrderTimelineStage> = listOf(
    OrderTimelineStage(label = "Received") { it == OrderStatus.RECEIVED },
    OrderTimelineStage(label = "Processing") { it == OrderStatus.PREPARING },
    OrderTimelineStage(label = "Ready") { it == OrderStatus.READY || it == OrderStatus.ASSIGNED },
    OrderTimelineStage(label = "Loaded") { it == OrderStatus.PICKED_UP },
    OrderTimelineStage(label = "En route") { it == OrderStatus.EN_ROUTE },
    OrderTimelineStage(label = "Delivered") { it == OrderStatus.DELIVERED || it == OrderStatus.COMPLETED }
)

/**
 * Statuses before READY, such as PREPARING, match nothing here and resolve to index 0.
 */
val kitchenProgressionTimelineStages: List<OrderTimelineStage> = listOf(
    OrderTimelineStage(label = "Ready") { it == OrderStatus.READY || it == OrderStatus.ASSIGNED },
    OrderTimelineStage(label = "Loaded") { it == OrderStatus.PICKED_UP },
    OrderTimelineStage(label = "En route") { it == OrderStatus.EN_ROUTE },
    OrderTimelineStage(label = "Delivered") { it == OrderStatus.DELIVERED || it == OrderStatus.COMPLETED }
)

/**
 * A later non-terminal status like PREPARING resolves to 0, while DELIVERED resolves to the last
 * index, 1.
 */
val staffHomeOrderTimelineStages: List<OrderTimelineStage> = listOf(
    OrderTimelineStage(label = "Pending") { it == OrderStatus.PENDING },
    OrderTimelineStage(label = "Received") { it == OrderStatus.RECEIVED }
)

fun clientOrderTimelineStagesFor(status: OrderStatus): List<OrderTimelineStage> {
    return when (status) {
        // Closed outcomes shrink the timeline to two stages: the placed stage, which also takes
        // RECEIVED, and a stage for the closing status.
        OrderStatus.CANCELLED -> listOf(
            OrderTimelineStage(label = "Order placed") { it == OrderStatus.PENDING || it == OrderStatus.RECEIVED },
            OrderTimelineStage(label = "Cancelled") { it == OrderStatus.CANCELLED }
        )
        OrderStatus.UNAVAILABLE -> listOf(
            OrderTimelineStage(label = "Order placed") { it == OrderStatus.PENDING || it == OrderStatus.RECEIVED },
            OrderTimelineStage(label = "Unavailable") { it == OrderStatus.UNAVAILABLE }
        )
        OrderStatus.TRY_LATER -> listOf(
            OrderTimelineStage(label = "Order placed") { it == OrderStatus.PENDING || it == OrderStatus.RECEIVED },
            OrderTimelineStage(label = "Try again later") { it == OrderStatus.TRY_LATER }
        )
        // dropLast(1) replaces Delivered with the failure stage, which keeps seven stages and puts
        // DELIVERY_FAILED at index 6.
        OrderStatus.DELIVERY_FAILED -> clientOrderTimelineStages.dropLast(1) + OrderTimelineStage(
            label = "Delivery failed"
        ) { it == OrderStatus.DELIVERY_FAILED }
        else -> clientOrderTimelineStages
    }
}

fun staffProgressTimelineStagesFor(status: OrderStatus): List<OrderTimelineStage> {
    return if (status == OrderStatus.DELIVERY_FAILED) {
        staffProgressOrderTimelineStages.dropLast(1) + OrderTimelineStage(label = "Failed") {
            it == OrderStatus.DELIVERY_FAILED
        }
    } else {
        staffProgressOrderTimelineStages
    }
}

fun kitchenProgressionTimelineStagesFor(status: OrderStatus): List<OrderTimelineStage> {
    return if (status == OrderStatus.DELIVERY_FAILED) {
        kitchenProgressionTimelineStages.dropLast(1) + OrderTimelineStage(label = "Failed") {
            it == OrderStatus.DELIVERY_FAILED
        }
    } else {
        kitchenProgressionTimelineStages
    }
}

fun List<OrderTimelineStage>.timelineIndexFor(status: OrderStatus): Int {
    // indexOfFirst returns -1 when no predicate accepts the status.
    val exactIndex = indexOfFirst { it.matches(status) }
    if (exactIndex >= 0) return exactIndex

    // Terminal statuses without their own stage point at the last stage.
    return when (status) {
        // On an empty list lastIndex is -1, so coercing keeps the result at 0. For example,
        // CANCELLED against the default seven client stages matches nothing and yields 6.
        OrderStatus.CANCELLED,
        OrderStatus.UNAVAILABLE,
        OrderStatus.TRY_LATER,
        OrderStatus.DELIVERY_FAILED,
        OrderStatus.DELIVERED,
        OrderStatus.COMPLETED -> lastIndex.coerceAtLeast(0)
        else -> 0
    }
}

/**
 * Any status not named here, including PENDING and EN_ROUTE, is ACTIVE.
 */
fun OrderStatus.orderTimelineTone(): OrderTimelineTone {
    return when (this) {
        OrderStatus.DELIVERED,
        OrderStatus.COMPLETED -> OrderTimelineTone.SUCCESS
        OrderStatus.CANCELLED,
        OrderStatus.DELIVERY_FAILED -> OrderTimelineTone.FAILED
        OrderStatus.UNAVAILABLE,
        OrderStatus.TRY_LATER -> OrderTimelineTone.CLOSED
        else -> OrderTimelineTone.ACTIVE
    }
}
