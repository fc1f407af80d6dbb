/*
 * An open flag with changedAt and changedByUserId, each of which may be null.
 */
package com.dorredor.data.remote

data class ShopStatusDto(
    val open: Boolean,
    val changedAt: String?,
    val changedByUserId: Long?
)
