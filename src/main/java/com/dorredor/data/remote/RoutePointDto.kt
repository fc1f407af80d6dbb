/*
 * One route point holding its lat and lng coordinates as Double values.
 */
package com.dorredor.data.remote

data class RoutePointDto(val lat: Double, val lng: Double)
