/*
 * Lists the screens the management area can navigate between.
 */
package com.dorredor.ui.management

internal enum class ManagementDestination {
    Home, Staff, Products, Settings, Vehicles, Fares, Kitchen, Reviews, Accounting, AllVehicleMap, SingleVehicleMap
}
