/*
 * Runs the login and register screens as a small navigation graph that starts at login. The graph
 * keeps its own controller, and the success callbacks go straight to the caller.
 */
package com.dorredor.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorredor.ui.auth.LoginScreen
import com.dorredor.ui.auth.RegisterScreen

@Composable
internal fun AuthNavHost(
    initialMessage: String? = null,
    onLoginSuccess: () -> Unit,
    onRegisterSuccess: () -> Unit
) {
    val navController = rememberNavController()
    // Register is pushed on top of login, so the back stack holds login and then register.
    NavHost(navController = navController, startDestination = Routes.LOGIN) {
        composable(Routes.LOGIN) {
            LoginScreen(
                initialMessage = initialMessage,
                onLoginSuccess = onLoginSuccess,
                onNavigateRegister = { navController.navigate(Routes.REGISTER) }
            )
        }
        composable(Routes.REGISTER) {
            // Going back pops register rather than navigating to login again, which keeps a single
            // login entry on the stack.
            RegisterScreen(
                onRegisterSuccess = onRegisterSuccess,
                onNavigateLogin = { navController.popBackStack() }
            )
        }
    }
}
