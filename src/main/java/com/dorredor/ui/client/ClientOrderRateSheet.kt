package com.dorredor.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorredor.ui.auth.AuthPrimaryButton
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted

/**
 * Asks for 1 to 5 stars and an optional comment. Submit stays disabled until a star is chosen;
 * the caller closes the sheet once the review is saved.
 */
@Composable
fun ClientOrderRateSheet(
    orderId: Long,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (rating: Int, comment: String?) -> Unit,
) {
    var rating by rememberSaveable(orderId) { mutableIntStateOf(0) }
    var comment by rememberSaveable(orderId) { mutableStateOf("") }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            Text(
                "Rate order #$orderId",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = PddAuthText,
            )
            Row(modifier = Modifier.padding(vertical = 8.dp)) {
                for (star in 1..5) {
                    IconButton(onClick = { rating = star }, enabled = !isSubmitting) {
                        Icon(
                            imageVector = if (star <= rating) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            contentDescription = "$star stars",
                            tint = if (star <= rating) PddAuthPrimary else PddAuthTextMuted,
                        )
                    }
                }
            }
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                label = { Text("Comment (optional)") },
                enabled = !isSubmitting,
                minLines = 2,
            )
            AuthPrimaryButton(
                text = "Submit review",
                onClick = { onSubmit(rating, comment) },
                enabled = rating > 0,
                isLoading = isSubmitting,
            )
        }
    }
}
