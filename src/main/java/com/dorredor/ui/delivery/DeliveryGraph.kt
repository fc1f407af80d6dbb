package com.dorredor.ui.delivery

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.navigation.PlaceholderScreen

/** The delivery role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.deliveryGraph(navController: NavController) {
    composable("delivery/ready") {
        PlaceholderScreen("Delivery · Ready for collection")
    }
}
