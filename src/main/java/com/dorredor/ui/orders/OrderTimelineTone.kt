/*
 * Four categories that orderTimelineTone assigns to order statuses.
 */
package com.dorredor.ui.orders

enum class OrderTimelineTone {
    ACTIVE,
    SUCCESS,
    FAILED,
    CLOSED
}
