/*
 * Names the two client screens: shopping and the client's own orders.
 */
package com.dorredor.ui.client

enum class ClientTab {
    Shopping,
    MyOrders
}
