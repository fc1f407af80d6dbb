package com.dorredor.ui.components

/** How [OrderActionFooter] draws an action's button. */
enum class OrderActionEmphasis { Primary, Secondary, Destructive }

/** One button of an order's action footer. */
data class OrderAction(
    val label: String,
    val emphasis: OrderActionEmphasis = OrderActionEmphasis.Primary,
    val onClick: () -> Unit
)
