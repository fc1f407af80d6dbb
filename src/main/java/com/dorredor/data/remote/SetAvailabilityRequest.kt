/*
 * Wraps a single available flag, true or false, as one value.
 */
package com.dorredor.data.remote

data class SetAvailabilityRequest(val available: Boolean)
