package com.dorredor.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dorredor.ui.theme.PddAuthFieldBackground
import com.dorredor.ui.theme.PddAuthFieldBorder
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted

/** A single-line, fully rounded input with a leading icon; [label] is shown as its placeholder. */
@Composable
fun AuthPillField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        enabled = enabled,
        placeholder = { Text(label) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = PddAuthText,
            unfocusedTextColor = PddAuthText,
            disabledTextColor = PddAuthTextMuted,
            focusedContainerColor = PddAuthFieldBackground,
            unfocusedContainerColor = PddAuthFieldBackground,
            disabledContainerColor = PddAuthFieldBackground,
            focusedBorderColor = PddAuthPrimary,
            unfocusedBorderColor = PddAuthFieldBorder,
            disabledBorderColor = PddAuthFieldBorder,
            focusedLeadingIconColor = PddAuthPrimary,
            unfocusedLeadingIconColor = PddAuthTextMuted,
            focusedPlaceholderColor = PddAuthTextMuted,
            unfocusedPlaceholderColor = PddAuthTextMuted,
            cursorColor = PddAuthPrimary,
        ),
    )
}
