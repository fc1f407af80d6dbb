package com.dorredor.ui.management

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file; each card opens one accounting destination.
 */
private data class AccountingHubCard(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val destination: AccountingDestination,
)
