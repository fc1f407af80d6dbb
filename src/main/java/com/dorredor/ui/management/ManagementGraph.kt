package com.dorredor.ui.management

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.navigation.PlaceholderScreen

/** The management role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.managementGraph(navController: NavController) {
    composable("management/shop") {
        PlaceholderScreen("Shop · Orders")
    }
}
