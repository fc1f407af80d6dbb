package com.dorredor.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthPrimaryDisabled
import com.dorredor.ui.theme.PddOnPrimary

/**
 * The main call-to-action button. While [isLoading] it shows a spinner instead of the text and
 * ignores taps.
 */
@Composable
fun AuthPrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    fullWidth: Boolean = true,
) {
    Button(
        onClick = { if (!isLoading) onClick() },
        modifier = if (fullWidth) modifier.fillMaxWidth() else modifier,
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = PddAuthPrimary,
            contentColor = PddOnPrimary,
            disabledContainerColor = PddAuthPrimaryDisabled,
            disabledContentColor = PddOnPrimary,
        ),
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = PddOnPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}
