package com.dorredor.ui.kitchen

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.ui.components.AreaPage
import com.dorredor.ui.staff.StaffBikerMapScreen
import com.dorredor.ui.staff.StaffOrdersScreen
import com.dorredor.ui.staff.StaffOrdersViewModel
import com.dorredor.ui.staff.StaffTab

private val kitchenTabs = listOf(
    "kitchen/incoming" to "Kitchen",
    "kitchen/received" to "Waiting",
    "kitchen/ready" to "Ready",
    "kitchen/progressions" to "Tracking",
    "kitchen/bikers" to "Bikers",
)

/** The kitchen role's routes in BakeryNavHost's graph. */
fun NavGraphBuilder.kitchenGraph(navController: NavController) {
    val openOrder: (Long) -> Unit = { navController.navigate("orders/STAFF/$it") }
    composable("kitchen/incoming") {
        AreaPage<StaffOrdersViewModel>(navController, kitchenTabs) { KitchenScreen(it, openOrder) }
    }
    composable("kitchen/received") {
        AreaPage<StaffOrdersViewModel>(navController, kitchenTabs) { StaffOrdersScreen(StaffTab.WAITING, it, openOrder) }
    }
    composable("kitchen/ready") {
        AreaPage<StaffOrdersViewModel>(navController, kitchenTabs) { StaffOrdersScreen(StaffTab.READY, it, openOrder) }
    }
    composable("kitchen/progressions") {
        AreaPage<StaffOrdersViewModel>(navController, kitchenTabs) { StaffOrdersScreen(StaffTab.TRACKING, it, openOrder) }
    }
    composable("kitchen/bikers") {
        AreaPage<StaffOrdersViewModel>(navController, kitchenTabs) { StaffBikerMapScreen() }
    }
}
