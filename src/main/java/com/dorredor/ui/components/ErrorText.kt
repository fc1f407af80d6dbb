package com.dorredor.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dorredor.ui.theme.PddError

/** Shows the message in the error colour; a null or blank message draws nothing. */
@Composable
fun ErrorText(message: String?, modifier: Modifier = Modifier) {
    if (message.isNullOrBlank()) return
    Text(
        text = message,
        color = PddError,
        style = MaterialTheme.typography.bodyMedium,
        modifier = modifier
    )
}
