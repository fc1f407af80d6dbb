package com.dorredor.ui.admin

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/** The admin role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.adminGraph(navController: NavController) {
    composable("admin/staff") {
        AdminScreen(onOpenClients = { navController.navigate("admin/clients") })
    }
    // The accounts that hold no staff role, opened from the hub's Clients row.
    composable("admin/clients") {
        AdminScreen(clients = true)
    }
}
