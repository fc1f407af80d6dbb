package com.dorredor.data.remote

data class LocationPingRequest(val lat: Double, val lng: Double)
