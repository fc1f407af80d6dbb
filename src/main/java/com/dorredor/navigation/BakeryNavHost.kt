/*
 * Builds the signed-in app shell: a modal drawer for switching role, opening the account screen
 * and logging out wraps a scaffold whose body is a NavHost. The NavHost starts at the route that
 * roleHomeRoute gives for the active role. The current back stack entry is observed so that the
 * scaffold's title and up button follow each navigation. Screens move between each other by string
 * routes on one shared navController, including the order detail route "orders/{mode}/{orderId}".
 * Role, user and logout decisions are passed back up through callbacks instead of being held here.
 */
package com.dorredor.navigation

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorredor.data.model.Role
import com.dorredor.data.remote.AuthResponse
import com.dorredor.ui.client.CheckoutScreen
import com.dorredor.ui.client.ClientMainScreen
import com.dorredor.ui.components.BakeryAppScaffold
import com.dorredor.ui.components.BakeryRoleDrawer
import com.dorredor.ui.profile.ProfileScreen
import com.dorredor.ui.admin.adminGraph
import com.dorredor.ui.delivery.deliveryGraph
import com.dorredor.ui.kitchen.kitchenGraph
import com.dorredor.ui.management.managementGraph
import com.dorredor.ui.orders.OrderDetailMode
import com.dorredor.ui.orders.OrderDetailScreen
import kotlinx.coroutines.launch

@Composable
fun BakeryNavHost(
    user: AuthResponse,
    activeRole: Role,
    onSwitchRole: (Role) -> Unit,
    onLogout: () -> Unit,
) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // previousBackStackEntry is read plainly, not observed. It stays current because any change of
    // back stack entry recomposes this function through backStackEntry.
    val previousEntry = navController.previousBackStackEntry

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Because the graph below is keyed on activeRole, a role change rebuilds the NavHost with this
    // new start destination instead of keeping the old back stack.
    val startDestination = roleHomeRoute(activeRole)
    val roles = user.roles

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            BakeryRoleDrawer(
                username = user.username,
                availableRoles = roles,
                currentRole = activeRole,
                onRoleSelected = { role ->
                    scope.launch { drawerState.close() }
                    onSwitchRole(role)
                },
                onNavigateToAccount = {
                    scope.launch { drawerState.close() }
                    navController.navigate("profile") {
                        // If the profile screen is already on top of the stack, it is reused
                        // rather than pushed again, so repeated taps add no extra entries.
                        launchSingleTop = true
                    }
                },
                onLogout = onLogout,
            )
        },
    ) {
        BakeryAppScaffold(
            role = activeRole,
            displayName = user.username,
            onMenuClick = { scope.launch { drawerState.open() } },
            onNavigateUp = if (previousEntry != null) { { navController.popBackStack() } } else null,
            title = when (currentRoute) {
                "profile" -> "My Account"
                "client/checkout" -> "Checkout"
                else -> null
            },
        ) { contentModifier ->
            // Rebuild the navigation graph when the active role or the signed-in user changes
            key(activeRole, user.userId) {
                NavHost(
                    navController   = navController,
                    startDestination= startDestination,
                    modifier        = contentModifier.fillMaxSize(),
                    route           = ROOT_GRAPH,
                ) {
                    composable("client/home") {
                        ClientMainScreen(
                            userId        = user.userId,
                            onOpenCart = { navController.navigate("client/checkout") },
                            onOpenOrder = { navController.navigate("orders/CLIENT/$it") },
                        )
                    }
                    composable("client/checkout") {
                        CheckoutScreen(
                            username  = user.username,
                            phone = user.phone,
                            onOrderPlaced = {
                                navController.popBackStack("client/home", inclusive = false)
                            },
                            onBack        = { navController.popBackStack() },
                        )
                    }
                    // Each role's nested graph is registered with the same navController, so its
                    // routes can reach the shared order detail and profile routes.
                    kitchenGraph(navController)
                    deliveryGraph(navController)
                    adminGraph(navController)
                    managementGraph(navController)
                    // An order's detail, opened from the lists of each role (mode: CLIENT, STAFF or BIKER).
                    composable("orders/{mode}/{orderId}") { entry ->
                        OrderDetailScreen(
                            orderId = entry.arguments?.getString("orderId")!!.toLong(),
                            mode = OrderDetailMode.valueOf(entry.arguments?.getString("mode")!!),
                            onBack = { navController.popBackStack() },
                        )
                    }
                    composable("profile") {
                        ProfileScreen(
                            authUserId = user.userId,
                            loginUsername = user.username,
                            authRoles = roles.toSet(),
                            activeRole = activeRole,
                            onSwitchRole = { nextRole ->
                                onSwitchRole(nextRole)
                                navController.popBackStack()
                            },
                            onLogout = onLogout,
                        )
                    }
                }
            }
        }
    }
}
