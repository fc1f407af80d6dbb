// Stand-in for Google Play services' fused location provider (see LocationServices.kt): the members the app calls.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface FusedLocationProviderClient {
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?>
    val lastLocation: Task<Location?>
}

/** Answers with the newest fix Android's LocationManager holds, from any of its providers; null when it has none. */
internal class LocationManagerFusedClient(private val context: Context) : FusedLocationProviderClient {
    override fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> =
        lastLocation

    @get:SuppressLint("MissingPermission")
    override val lastLocation: Task<Location?>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val newest = manager.allProviders
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            return Tasks.forResult(newest)
        }
}
