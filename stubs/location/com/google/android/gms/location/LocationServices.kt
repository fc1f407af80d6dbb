// Stand-in for Google Play services' fused location provider, which Robolectric (the app's host here) lacks.
// Compiled with the test sources, which come before the real play-services-location classes on the class path
// of the tests and the start. It has only the members the app calls and answers from Android's LocationManager,
// so a run sets the device's position through Robolectric's shadow of it.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        LocationManagerFusedClient(context.applicationContext)
}
