package com.dorredor.ui.kitchen

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.dorredor.navigation.rememberGraphViewModelOwner
import com.dorredor.ui.components.AreaTabs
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
    composable("kitchen/incoming") { KitchenTabs(navController) { KitchenScreen(it, openOrder) } }
    composable("kitchen/received") { KitchenTabs(navController) { StaffOrdersScreen(StaffTab.WAITING, it, openOrder) } }
    composable("kitchen/ready") { KitchenTabs(navController) { StaffOrdersScreen(StaffTab.READY, it, openOrder) } }
    composable("kitchen/progressions") { KitchenTabs(navController) { StaffOrdersScreen(StaffTab.TRACKING, it, openOrder) } }
    composable("kitchen/bikers") { KitchenTabs(navController) { StaffBikerMapScreen() } }
}

/** The kitchen's area tabs above a screen, with the one StaffOrdersViewModel the kitchen's routes share. */
@Composable
private fun KitchenTabs(navController: NavController, content: @Composable (StaffOrdersViewModel) -> Unit) {
    val viewModel: StaffOrdersViewModel = viewModel(viewModelStoreOwner = rememberGraphViewModelOwner(navController))
    Column {
        AreaTabs(navController, kitchenTabs)
        content(viewModel)
    }
}
