package com.dorredor.push

import com.dorredor.data.model.Role

/**
 * Central topic naming for FCM.
 */
object FcmTopics {
  fun user(userId: Long): String = "user_$userId"

  /**
   * Role.KITCHEN gives "role_kitchen_on", unlike the legacy names without the suffix.
   */
  fun notifyRole(role: Role): String =
    "role_${role.name.lowercase()}_on"

  /** Notify topics for the kitchen and management roles. */
  val managementNotifyTopics: Set<String> = setOf(
    notifyRole(Role.KITCHEN),
    notifyRole(Role.MANAGEMENT),
  )

  val operationalRoles: Set<Role> = setOf(
    Role.KITCHEN,
    Role.BIKER,
  )

  /** Legacy topic names. */
  val legacyRoleTopics = setOf(
    "role_kitchen",
    "role_biker",
    "role_management",
    "role_admin",
  )
}
