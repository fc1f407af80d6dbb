// Stands in for the bakery's API server, which is not part of this code: a small working replacement
// written from the app's own calls (PddApi and the live channel), on okhttp's mockwebserver.
package com.dorredor.stubs.server

import com.dorredor.BuildConfig
import com.dorredor.ui.biker.BikerViewModel
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.MockWebServer

/**
 * Starts with one admin account and the bakery's location; everything else is made through the
 * API. It listens on localhost:[port], where ApiClient points while DEBUG.
 */
class PddStubServer(
    val port: Int = BuildConfig.LOCAL_API_PORT,
    adminUsername: String = "admin",
    adminPassword: String = "admin123",
    bakeryLat: Double = BikerViewModel.MOCK_LAT,
    bakeryLng: Double = BikerViewModel.MOCK_LNG,
    bakeryLabel: String = "Bakery",
    expenseTypes: List<String> = DEFAULT_EXPENSE_TYPES,
) {
    private val state = StubState(adminUsername, adminPassword, bakeryLat, bakeryLng, bakeryLabel, expenseTypes)
    val dispatcher = PddStubDispatcher(state)
    private val server = MockWebServer().apply { dispatcher = this@PddStubServer.dispatcher }

    /** The REST base, e.g. http://localhost:8080/api/ (the live channel is its "live"). */
    val baseUrl: String get() = server.url("/api/").toString()

    fun start(): PddStubServer = apply {
        // mockwebserver logs every request at INFO; only its warnings are kept.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start(port)
    }

    fun shutdown() = server.shutdown()

    /** How many requests have reached the server so far. */
    val requestCount: Int get() = server.requestCount

    companion object {
        /** The expense types management books expenses under; PddApi has no call that makes them. */
        val DEFAULT_EXPENSE_TYPES = listOf("Ingredients", "Packaging", "Fuel", "Vehicle maintenance", "Wages", "Rent", "Utilities", "Other")

        /**
         * From the system properties pdd.port, pdd.admin.username, pdd.admin.password, pdd.bakery.lat,
         * pdd.bakery.lng, pdd.bakery.label and pdd.expense.types (comma separated).
         */
        fun fromSystemProperties(): PddStubServer {
            fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }
            return PddStubServer(
                port = prop("pdd.port")?.toInt() ?: BuildConfig.LOCAL_API_PORT,
                adminUsername = prop("pdd.admin.username") ?: "admin",
                adminPassword = prop("pdd.admin.password") ?: "admin123",
                bakeryLat = prop("pdd.bakery.lat")?.toDouble() ?: BikerViewModel.MOCK_LAT,
                bakeryLng = prop("pdd.bakery.lng")?.toDouble() ?: BikerViewModel.MOCK_LNG,
                bakeryLabel = prop("pdd.bakery.label") ?: "Bakery",
                expenseTypes = prop("pdd.expense.types")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: DEFAULT_EXPENSE_TYPES,
            )
        }
    }
}

/** Runs the server alone until the process is stopped; arguments like pdd.port=9090 override the system properties. */
fun main(args: Array<String>) {
    args.filter { '=' in it }.forEach { System.setProperty(it.substringBefore('=').removePrefix("-D"), it.substringAfter('=')) }
    val server = PddStubServer.fromSystemProperties().start()
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Bakery API stand-in listening at ${server.baseUrl} (live channel: ${server.baseUrl}live)")
    Thread.currentThread().join()
}
