package com.dorredor.data

import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The client's cart, held in memory for the process. Adding a product already in the cart adds
 * one to its quantity; a quantity of zero or less removes the line.
 */
class CartStore {
    private val _items = MutableStateFlow<List<CartItem>>(emptyList())
    val items: StateFlow<List<CartItem>> = _items.asStateFlow()

    val subtotal: BigDecimal
        get() = _items.value.fold(BigDecimal.ZERO) { sum, item ->
            sum.add(item.price.multiply(BigDecimal(item.quantity)))
        }

    fun add(productId: Long, name: String, price: BigDecimal) {
        _items.update { items ->
            if (items.any { it.productId == productId }) {
                items.map { if (it.productId == productId) it.copy(quantity = it.quantity + 1) else it }
            } else {
                items + CartItem(productId, name, price, 1)
            }
        }
    }

    fun setQuantity(productId: Long, quantity: Int) {
        _items.update { items ->
            if (quantity <= 0) {
                items.filterNot { it.productId == productId }
            } else {
                items.map { if (it.productId == productId) it.copy(quantity = quantity) else it }
            }
        }
    }

    fun clear() {
        _items.value = emptyList()
    }
}
