package com.dorredor.ui.biker

/**
 * Selects the order card variant: one home case and four list cases.
 */
enum class BikerOrderCardContext {
    HOME_READY,
    MY_LIST_LOADED,
    MY_LIST_EN_ROUTE,
    MY_LIST_FAILED,
    MY_LIST_DELIVERED,
}
