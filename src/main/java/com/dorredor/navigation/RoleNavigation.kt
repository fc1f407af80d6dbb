/*
 * Maps roles to their home routes and picks which roles are offered and opened first.
 */
package com.dorredor.navigation

import com.dorredor.data.model.Role

internal fun roleHomeRoute(role: Role): String = when (role) {
    Role.CLIENT -> Routes.CLIENT_HOME
    Role.ADMIN -> Routes.ADMIN_STAFF
    Role.MANAGEMENT -> Routes.MANAGEMENT_SHOP
    Role.KITCHEN -> Routes.KITCHEN_INCOMING
    Role.BIKER -> Routes.DELIVERY_READY
}

/**
 * Picks CLIENT when it is present, otherwise the first role, so an empty collection throws
 * NoSuchElementException.
 */
internal fun defaultLaunchRole(roles: Collection<Role>): Role =
    if (Role.CLIENT in roles) Role.CLIENT else roles.first()

/**
 * CLIENT always comes first and staff roles are kept once each, so [KITCHEN, CLIENT, KITCHEN]
 * gives [CLIENT, KITCHEN].
 */
internal fun rolesWithDefaultClient(roles: Collection<Role>): List<Role> {
    val staffRoles = roles.filterNot { it == Role.CLIENT }.distinct()
    return listOf(Role.CLIENT) + staffRoles
}
