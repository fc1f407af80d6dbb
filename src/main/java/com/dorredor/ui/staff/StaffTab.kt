/*
 * Names the four staff screen tabs in their declared order.
 */
package com.dorredor.ui.staff

enum class StaffTab {
    HOME,
    WAITING,
    READY,
    TRACKING
}
