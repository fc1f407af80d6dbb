package com.dorredor.ui.admin

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.navigation.PlaceholderScreen

/** The admin role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.adminGraph(navController: NavController) {
    composable("admin/staff") {
        PlaceholderScreen("Admin · Staff management")
    }
}
