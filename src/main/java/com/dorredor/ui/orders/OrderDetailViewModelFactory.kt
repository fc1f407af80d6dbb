/*
 * Lets the framework build an OrderDetailViewModel from the given order id and mode.
 */
package com.dorredor.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class OrderDetailViewModelFactory(
    private val orderId: Long,
    private val mode: OrderDetailMode
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast holds because modelClass accepts OrderDetailViewModel. Any other request
        // throws.
        if (modelClass.isAssignableFrom(OrderDetailViewModel::class.java)) return OrderDetailViewModel(orderId, mode) as T
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
