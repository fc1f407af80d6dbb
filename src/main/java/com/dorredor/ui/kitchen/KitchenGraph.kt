package com.dorredor.ui.kitchen

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.navigation.PlaceholderScreen

/** The kitchen role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.kitchenGraph(navController: NavController) {
    composable("kitchen/incoming") {
        PlaceholderScreen("Kitchen · Incoming")
    }
}
