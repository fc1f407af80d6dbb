package com.dorredor.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.dorredor.navigation.rememberGraphViewModelOwner
import com.dorredor.ui.theme.PddSurface

/**
 * The routes of one role's area ([items]: route to label) as tabs; the current route is selected and a tap
 * replaces it with the chosen one, so the area's home stays the only entry below.
 */
@Composable
fun AreaTabs(navController: NavController, items: List<Pair<String, String>>) {
    val current by navController.currentBackStackEntryAsState()
    val selected = items.indexOfFirst { it.first == current?.destination?.route }.coerceAtLeast(0)
    TabRow(selectedTabIndex = selected, containerColor = PddSurface) {
        items.forEachIndexed { index, (route, label) ->
            Tab(
                selected = index == selected,
                onClick = {
                    if (index != selected) {
                        navController.navigate(route) {
                            popUpTo(items.first().first)
                            launchSingleTop = true
                        }
                    }
                },
                text = { Text(label) },
            )
        }
    }
}

/** A role area's page: its [tabs] above the screen, with the one [VM] that all the area's routes share. */
@Composable
inline fun <reified VM : ViewModel> AreaPage(
    navController: NavController,
    tabs: List<Pair<String, String>>,
    content: @Composable (VM) -> Unit,
) {
    val viewModel: VM = viewModel(viewModelStoreOwner = rememberGraphViewModelOwner(navController))
    Column {
        AreaTabs(navController, tabs)
        content(viewModel)
    }
}
