/*
 * Sign-up form that keeps four text fields as local saveable state, validates them again on every
 * recomposition and sends them to AuthViewModel.register. The view model's state drives the form:
 * isLoading disables the inputs and the link, error is shown under the fields, and a non-null
 * success clears itself and then calls onRegisterSuccess.
 */
package com.dorredor.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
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
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onNavigateLogin: () -> Unit,
    viewModel: AuthViewModel = viewModel()
) {
    // rememberSaveable keeps every entry, both passwords included, across configuration changes
    // and saved-instance-state restoration.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates reach the screen only while it is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The values are compared exactly as typed, so "abc" and "abc " count as a mismatch, while two
    // empty fields do not.
    val mismatch = password != confirmPassword
    // isNotBlank rejects fields holding only spaces, and a mismatch blocks submission even when
    // all four fields are filled.
    val canSubmit = username.isNotBlank() && password.isNotBlank() && confirmPassword.isNotBlank() &&
        phone.isNotBlank() && !mismatch

    // Keyed on state.success, so the effect runs again each time that value changes, and it does
    // nothing while the value is null.
    LaunchedEffect(state.success) {
        if (state.success != null) {
            viewModel.clearSuccess()
            onRegisterSuccess()
        }
    }

    AuthScreenLayout(title = "Sign up") {
        Column(Modifier.fillMaxWidth()) {
            AuthPillField(
                value = username,
                onValueChange = { username = it },
                label = "Enter username",
                leadingIcon = Icons.Default.Person,
                enabled = !state.isLoading
            )
            AuthPillField(
                value = password,
                onValueChange = { password = it },
                label = "Enter password",
                leadingIcon = Icons.Default.Lock,
                visualTransformation = PasswordVisualTransformation(),
                enabled = !state.isLoading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            AuthPillField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                label = "Re-enter password",
                leadingIcon = Icons.Default.Lock,
                visualTransformation = PasswordVisualTransformation(),
                enabled = !state.isLoading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            AuthPillField(
                value = phone,
                onValueChange = { phone = it },
                label = "Phone number",
                leadingIcon = Icons.Default.Phone,
                enabled = !state.isLoading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            // The message waits until the confirm field has text, so a typed password with an
            // empty confirm field shows no error even though canSubmit is false.
            if (confirmPassword.isNotBlank() && mismatch) {
                ErrorText("Passwords do not match", modifier = Modifier.padding(bottom = 4.dp))
            }
            ErrorText(state.error, modifier = Modifier.padding(bottom = 8.dp))

            Spacer(Modifier.height(8.dp))
            AuthPrimaryButton(
                text = "Sign Up",
                onClick = { viewModel.register(username.trim(), password, phone.trim()) },
                enabled = state.isLoading || canSubmit,
                isLoading = state.isLoading
            )
            // Disabled while a request runs, so the user cannot leave the screen halfway through
            // registration.
            AuthTextLink(
                text = "Already have an account? Sign in",
                onClick = onNavigateLogin,
                enabled = !state.isLoading
            )
        }
    }
}
