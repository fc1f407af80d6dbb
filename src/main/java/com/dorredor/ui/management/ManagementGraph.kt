/*
 * Registers each management destination on the navigation graph and wires the screens' callbacks
 * to the NavController. Hub cards are turned into routes by managementRoute, and every screen with
 * a back action shares one pop-the-back-stack lambda. The fleet map takes an optional vehicleId
 * query argument, so one route serves both map views. Accounting sub-screens are reached by
 * appending a lowercased name to the accounts route.
 */
package com.dorredor.ui.management

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dorredor.navigation.Routes

/** The management role's routes in BakeryNavHost's graph: the hub at management/shop and a route per destination. */
fun NavGraphBuilder.managementGraph(navController: NavController) {
    // popBackStack returns to whichever screen opened the current one.
    val back: () -> Unit = { navController.popBackStack() }
    composable(Routes.MANAGEMENT_SHOP) {
        ManagementHubScreen(
            onOpen = { navController.navigate(managementRoute(it)) },
            onOpenLiveMap = { navController.navigate("management/map") },
        )
    }
    composable(Routes.MANAGEMENT_STAFF) { ManagementStaffScreen(back) }
    composable(Routes.MANAGEMENT_PRODUCTS) { ManagementProductsScreen(back) }
    composable("management/settings") { ManagementSettingsScreen(back) }
    composable("management/fares") { ManagementDeliveryFaresScreen(back) }
    composable("management/kitchen") { ManagementKitchenScreen(back) }
    composable("management/reviews") { ManagementReviewsScreen() }
    composable("management/map") { ManagementMapScreen() }
    composable(Routes.MANAGEMENT_VEHICLES) {
        ManagementVehiclesScreen(
            onBack = back,
            onShowAllOnMap = { navController.navigate(managementRoute(ManagementDestination.AllVehicleMap)) },
            onShowVehicleOnMap = { navController.navigate("management/fleet-map?vehicleId=$it") },
        )
    }
    composable(
        "management/fleet-map?vehicleId={vehicleId}",
        arguments = listOf(navArgument("vehicleId") { nullable = true }),
    ) { entry ->
        ManagementFleetMapScreen(vehicleId = entry.arguments?.getString("vehicleId")?.toLong(), onBack = back)
    }
    composable(Routes.MANAGEMENT_ACCOUNTS) {
        // The route comes from the item's name: a name of SALES or Sales opens
        // "${MANAGEMENT_ACCOUNTS}/sales". It has to match one of the four accounting routes
        // registered below.
        AccountingHubScreen(onOpen = { navController.navigate("${Routes.MANAGEMENT_ACCOUNTS}/${it.name.lowercase()}") })
    }
    composable("${Routes.MANAGEMENT_ACCOUNTS}/sales") { AccountingSalesScreen() }
    composable("${Routes.MANAGEMENT_ACCOUNTS}/expenses") { AccountingExpensesScreen() }
    composable("${Routes.MANAGEMENT_ACCOUNTS}/adjustments") { AccountingAdjustmentsScreen() }
    composable("${Routes.MANAGEMENT_ACCOUNTS}/reports") { ManagementReportsScreen() }
}

/** The route a hub card opens; SingleVehicleMap is opened from Vehicles, with the vehicle's id. */
private fun managementRoute(destination: ManagementDestination): String = when (destination) {
    ManagementDestination.Home -> Routes.MANAGEMENT_SHOP
    ManagementDestination.Staff -> Routes.MANAGEMENT_STAFF
    ManagementDestination.Products -> Routes.MANAGEMENT_PRODUCTS
    ManagementDestination.Settings -> "management/settings"
    ManagementDestination.Vehicles -> Routes.MANAGEMENT_VEHICLES
    ManagementDestination.Fares -> "management/fares"
    ManagementDestination.Kitchen -> "management/kitchen"
    ManagementDestination.Reviews -> "management/reviews"
    ManagementDestination.Accounting -> Routes.MANAGEMENT_ACCOUNTS
    // Both map kinds give the route without vehicleId, so the argument arrives as null. The route
    // carrying an id is built by the Vehicles screen's onShowVehicleOnMap.
    ManagementDestination.AllVehicleMap, ManagementDestination.SingleVehicleMap -> "management/fleet-map"
}
