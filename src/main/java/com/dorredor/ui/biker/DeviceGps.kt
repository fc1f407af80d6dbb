/*
 * Holds one latitude and longitude pair as plain doubles.
 */
package com.dorredor.ui.biker

data class DeviceGps(val lat: Double, val lng: Double)
