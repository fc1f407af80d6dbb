/*
 * Turns a wait in seconds into a short label, e.g. 3725 → "1h 2m".
 */
package com.dorredor.ui.management

fun formatWaitDuration(seconds: Long): String {
    if (seconds <= 0) return "—"
    val mins = seconds / 60
    if (mins < 60) return "${mins}m"
    val hrs = mins / 60
    return "${hrs}h ${mins % 60}m"
}
