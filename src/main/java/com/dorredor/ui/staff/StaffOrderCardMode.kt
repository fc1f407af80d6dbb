package com.dorredor.ui.staff

import com.dorredor.data.model.OrderStatus

/**
 * Which body StaffOrderCard draws: one per staff tab, plus the kitchen's progressions list.
 */
enum class StaffOrderCardMode {
    HOME,
    WAITING,
    READY,
    TRACKING,
    KITCHEN_PROGRESSION
}

/**
 * The mode of the staff tab the status belongs to. Closed statuses fall to TRACKING.
 */
fun staffOrderCardMode(status: OrderStatus): StaffOrderCardMode = when {
    isStaffHomeOrder(status) -> StaffOrderCardMode.HOME
    isStaffWaitingOrder(status) -> StaffOrderCardMode.WAITING
    isStaffReadyOrder(status) -> StaffOrderCardMode.READY
    else -> StaffOrderCardMode.TRACKING
}
