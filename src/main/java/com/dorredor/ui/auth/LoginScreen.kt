/*
 * Shows a sign-in form whose username and password are kept in saveable local state, while
 * loading, error and success come from the AuthViewModel state flow. Pressing the button passes
 * the credentials to viewModel.login. When state.success turns non-null, the effect consumes it
 * and then calls onLoginSuccess. Inputs and links are disabled while a request is loading.
 */
package com.dorredor.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.components.ErrorText

@Composable
fun LoginScreen(
    initialMessage: String? = null,
    onLoginSuccess: () -> Unit,
    onNavigateRegister: () -> Unit,
    viewModel: AuthViewModel = viewModel(),
) {
    // rememberSaveable keeps both typed values across configuration changes, so the password is
    // saved along with the username.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on state.success, so the effect restarts only when that value changes, not on every
    // recomposition.
    LaunchedEffect(state.success) {
        if (state.success != null) {
            // The success is cleared before onLoginSuccess runs, so it is consumed before
            // navigation leaves this screen.
            viewModel.clearSuccess()
            onLoginSuccess()
        }
    }

    AuthScreenLayout(title = "Sign in") {
        Column(Modifier.fillMaxWidth()) {
            AuthPillField(
                value = username,
                onValueChange = { username = it },
                label = "Username",
                leadingIcon = Icons.Filled.Person,
                enabled = !state.isLoading,
            )
            AuthPillField(
                value = password,
                onValueChange = { password = it },
                label = "Password",
                leadingIcon = Icons.Filled.Lock,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                enabled = !state.isLoading,
            )
            // initialMessage comes from the caller and is shown above any error from the view
            // model, so both can appear together.
            ErrorText(message = initialMessage, modifier = Modifier.padding(bottom = 8.dp))
            ErrorText(message = state.error, modifier = Modifier.padding(bottom = 8.dp))
            Spacer(Modifier.height(8.dp))
            // When not loading, the button needs both fields non-blank; for example, a username of
            // "  " with password "x" keeps it disabled.
            AuthPrimaryButton(
                text = "Sign In",
                onClick = { viewModel.login(username.trim(), password) },
                enabled = state.isLoading || (username.isNotBlank() && password.isNotBlank()),
                isLoading = state.isLoading,
            )
            AuthTextLink(
                text = "Forgot password?",
                onClick = {},
                enabled = !state.isLoading,
            )
            AuthTextLink(
                text = "Create account",
                onClick = onNavigateRegister,
                enabled = !state.isLoading,
            )
        }
    }
}
