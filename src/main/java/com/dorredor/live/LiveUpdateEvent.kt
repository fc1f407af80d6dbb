/*
 * A flat live-update record where only type is required and every other field defaults to null
 * when it is not given.
 */
package com.dorredor.live

data class LiveUpdateEvent(
    val type: String,
    val orderId: Long? = null,
    val status: String? = null,
    val clientId: Long? = null,
    val bikerId: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val staffId: Long? = null,
    val role: String? = null,
    val outcome: String? = null
)
