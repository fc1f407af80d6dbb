package com.dorredor.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.NavController

/** Route of BakeryNavHost's graph. */
const val ROOT_GRAPH = "root"

/**
 * The graph's own back stack entry: a ViewModel taken from it is shared by every route of the signed-in
 * user's graph (one StaffOrdersViewModel for the kitchen's routes, one BikerViewModel for the delivery routes)
 * and ends with the graph, at a role switch or logout.
 */
@Composable
fun rememberGraphViewModelOwner(navController: NavController): ViewModelStoreOwner =
    remember(navController) { navController.getBackStackEntry(ROOT_GRAPH) }
