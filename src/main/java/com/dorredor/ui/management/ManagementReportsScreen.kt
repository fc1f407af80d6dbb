package com.dorredor.ui.management

import androidx.compose.runtime.Composable

/**
 * Static placeholder; it loads no data and takes no state.
 */
@Composable
fun ManagementReportsScreen() {
    OfficeScreenColumn(title = "Reports", subtitle = "Analytics and exports") {
        OfficePlaceholderCard(
            text = "This section will bring sales, stock, and orders reports from the app APIs to your office."
        )
    }
}
