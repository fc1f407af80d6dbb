/*
 * Selects which of three audiences an order detail screen is shown to.
 */
package com.dorredor.ui.orders

enum class OrderDetailMode {
    CLIENT,
    STAFF,
    BIKER
}
