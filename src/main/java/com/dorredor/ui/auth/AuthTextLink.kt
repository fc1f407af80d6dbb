package com.dorredor.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthTextMuted

/** A centred text-only button, for secondary links under a form. */
@Composable
fun AuthTextLink(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(
            text,
            color = if (enabled) PddAuthPrimary else PddAuthTextMuted,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
