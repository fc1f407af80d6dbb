package com.dorredor.ui.management

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file. Each card opens one destination.
 */
private data class ManagementHubCard(
    val title: String,
    val icon: ImageVector,
    val destination: ManagementDestination,
)
