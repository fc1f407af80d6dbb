package com.dorredor.ui.delivery

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.navigation.rememberGraphViewModelOwner
import com.dorredor.ui.biker.BikerClientLocationsScreen
import com.dorredor.ui.biker.BikerDeliveriesScreen
import com.dorredor.ui.biker.BikerReadyOrdersScreen
import com.dorredor.ui.biker.BikerViewModel
import com.dorredor.ui.components.AreaTabs

private val deliveryTabs = listOf(
    "delivery/ready" to "Home",
    "delivery/ready-orders" to "Ready",
    "delivery/transit" to "My List",
    "delivery/map" to "Locations",
)

/** The delivery role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.deliveryGraph(navController: NavController) {
    composable("delivery/ready") { DeliveryTabs(navController) { DeliveryScreen(it) } }
    composable("delivery/ready-orders") {
        DeliveryTabs(navController) { viewModel ->
            BikerReadyOrdersScreen(
                onViewOnMap = { viewModel.focusOrderOnMap(it); navController.navigate("delivery/map") },
                viewModel = viewModel,
            )
        }
    }
    composable("delivery/transit") {
        DeliveryTabs(navController) { viewModel ->
            BikerDeliveriesScreen(
                onViewOnMap = { viewModel.focusOrderOnMap(it); navController.navigate("delivery/map") },
                viewModel = viewModel,
                onOpenOrder = { navController.navigate("orders/BIKER/$it") },
            )
        }
    }
    composable("delivery/map") {
        DeliveryTabs(navController) { BikerClientLocationsScreen(it, onBack = { navController.popBackStack() }) }
    }
}

/** The delivery area's tabs above a screen, with the one BikerViewModel the delivery routes share. */
@Composable
private fun DeliveryTabs(navController: NavController, content: @Composable (BikerViewModel) -> Unit) {
    val viewModel: BikerViewModel = viewModel(viewModelStoreOwner = rememberGraphViewModelOwner(navController))
    Column {
        AreaTabs(navController, deliveryTabs)
        content(viewModel)
    }
}
