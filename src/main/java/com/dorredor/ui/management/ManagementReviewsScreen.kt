/*
 * Shows the reviews page. It collects the view model's state, has RefreshOnResume call refresh,
 * and draws one OfficeBorderedCard per review inside OfficeScreenColumn.
 */
package com.dorredor.ui.management

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.components.RefreshOnResume
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

/** The latest client reviews, reloaded each time the screen resumes. */
@Composable
fun ManagementReviewsScreen(viewModel: ManagementReviewsViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    RefreshOnResume(viewModel::refresh)

    OfficeScreenColumn(title = "Reviews", subtitle = "The latest client reviews") {
        // The error shows above whichever branch follows, so an error can appear next to reviews
        // already loaded.
        ErrorText(state.error)
        when {
            // While isLoading is true, the spinner replaces any reviews already in state.
            state.isLoading -> CircularProgressIndicator(color = PddAuthPrimary)
            state.reviews.isEmpty() -> Text("No reviews yet.", color = PddTextSecondary)
            else -> state.reviews.forEach { review ->
                OfficeBorderedCard {
                    // The rating becomes that many stars, so rating 4 gives four stars and then
                    // the username. A rating of 0 gives none, and a negative one makes repeat
                    // throw.
                    Text("${"★".repeat(review.rating)} · ${review.clientUsername}", color = PddText, fontWeight = FontWeight.SemiBold)
                    review.comment?.let { Text(it, color = PddText) }
                    Text("Order #${review.orderId} · ${review.reviewedAt}", color = PddTextSecondary)
                }
            }
        }
    }
}
