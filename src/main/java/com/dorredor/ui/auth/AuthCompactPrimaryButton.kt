package com.dorredor.ui.auth

import androidx.compose.runtime.Composable

/** [AuthPrimaryButton] sized to its text, for use inline in a row. */
@Composable
fun AuthCompactPrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    AuthPrimaryButton(text = text, onClick = onClick, enabled = enabled, fullWidth = false)
}
