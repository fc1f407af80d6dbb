/*
 * Separates staff roles from CLIENT: lists the roles an admin can assign, strips CLIENT from a
 * user's roles, and maps each role to a short label.
 */
package com.dorredor.ui.admin

import com.dorredor.data.model.Role
import com.dorredor.data.remote.UserAdminDto

val AssignableStaffRoles: List<Role> = Role.entries.filter { it != Role.CLIENT }

fun UserAdminDto.staffRoles(): Set<Role> =
    roles.filter { it != Role.CLIENT }.toSet()

/**
 * The result never contains CLIENT, even if the caller's set does.
 */
fun staffRolesForApi(staffRoles: Set<Role>): Set<Role> =
    staffRoles.filter { it != Role.CLIENT }.toSet()

fun Role.staffLabel(): String =
    when (this) {
        Role.ADMIN -> "Admin"
        Role.MANAGEMENT -> "Mgmt"
        Role.KITCHEN -> "Kitchen"
        Role.BIKER -> "Biker"
        Role.CLIENT -> "Client"
    }
