package com.dorredor.ui.delivery

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.ui.biker.BikerClientLocationsScreen
import com.dorredor.ui.biker.BikerDeliveriesScreen
import com.dorredor.ui.biker.BikerReadyOrdersScreen
import com.dorredor.ui.biker.BikerViewModel
import com.dorredor.ui.components.AreaPage

private val deliveryTabs = listOf(
    "delivery/ready" to "Home",
    "delivery/ready-orders" to "Ready",
    "delivery/transit" to "My List",
    "delivery/map" to "Locations",
)

/** The delivery role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.deliveryGraph(navController: NavController) {
    composable("delivery/ready") { AreaPage<BikerViewModel>(navController, deliveryTabs) { DeliveryScreen(it) } }
    composable("delivery/ready-orders") {
        AreaPage<BikerViewModel>(navController, deliveryTabs) { viewModel ->
            BikerReadyOrdersScreen(
                onViewOnMap = { viewModel.focusOrderOnMap(it); navController.navigate("delivery/map") },
                viewModel = viewModel,
            )
        }
    }
    composable("delivery/transit") {
        AreaPage<BikerViewModel>(navController, deliveryTabs) { viewModel ->
            BikerDeliveriesScreen(
                onViewOnMap = { viewModel.focusOrderOnMap(it); navController.navigate("delivery/map") },
                viewModel = viewModel,
                onOpenOrder = { navController.navigate("orders/BIKER/$it") },
            )
        }
    }
    composable("delivery/map") {
        AreaPage<BikerViewModel>(navController, deliveryTabs) { BikerClientLocationsScreen(it, onBack = { navController.popBackStack() }) }
    }
}
