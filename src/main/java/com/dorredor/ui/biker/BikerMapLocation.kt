package com.dorredor.ui.biker

/**
 * Returns a [DeviceGps] only when both coordinates are known.
 */
fun deviceGps(lat: Double?, lng: Double?): DeviceGps? {
    // One missing coordinate yields null rather than a partial position.
    if (lat == null || lng == null) return null
    return DeviceGps(lat, lng)
}
