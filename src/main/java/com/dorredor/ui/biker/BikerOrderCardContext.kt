package com.dorredor.ui.biker

/**
 * Selects the order card variant: two home cases and four list cases.
 */
enum class BikerOrderCardContext {
    HOME_READY,
    HOME_DELIVERY,
    MY_LIST_LOADED,
    MY_LIST_EN_ROUTE,
    MY_LIST_FAILED,
    MY_LIST_DELIVERED,
}
