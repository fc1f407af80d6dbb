/*
 * Defines the thirteen fixed values an order's status can take.
 */
package com.dorredor.data.model

enum class OrderStatus {
    PENDING, RECEIVED, PREPARING, READY, ASSIGNED,
    PICKED_UP, EN_ROUTE, DELIVERED, COMPLETED,
    UNAVAILABLE, TRY_LATER, CANCELLED, DELIVERY_FAILED
}
