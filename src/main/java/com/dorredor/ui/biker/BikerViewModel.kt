package com.dorredor.ui.biker

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto

/**
 * True only for PICKED_UP or EN_ROUTE; every other status counts as off the run.
 */
fun OrderDto.isOnDeliveryRun() =
    status == OrderStatus.PICKED_UP || status == OrderStatus.EN_ROUTE
