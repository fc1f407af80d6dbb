/*
 * Turns clearance outcome, duty status and role values into display labels, and formats dates for
 * the clearance screen. Codes with no match fall back to the raw string or the enum name.
 */
package com.dorredor.ui.management

import com.dorredor.data.model.Role
import java.time.LocalDate
import java.time.format.DateTimeFormatter

fun clearanceOutcomeLabel(outcome: String?): String = when (outcome) {
    "IN_SERVICE" -> "In service"
    "SUSPENDED" -> "Suspended"
    "STOPPED" -> "Stopped"
    // A missing outcome shows a dash instead of an empty label.
    null -> "—"
    else -> outcome
}

fun dutyStatusLabel(dutyStatus: String): String = when (dutyStatus) {
    "ON_DUTY" -> "On duty"
    "OFF_DUTY" -> "Off duty"
    "LOGGED_OUT" -> "Logged out"
    else -> dutyStatus
}

fun roleStaffLabel(role: Role): String = when (role) {
    Role.KITCHEN -> "Kitchen"
    Role.BIKER -> "Delivery"
    else -> role.name
}

fun formatClearanceDate(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy"))

fun todayClearanceLabel(): String = "Today · ${formatClearanceDate(LocalDate.now())}"
