/*
 * Kitchen screen state, which starts out loading with no activities and no error.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.KitchenActivitiesDto

data class ManagementKitchenUiState(
    val isLoading: Boolean = true,
    val activities: KitchenActivitiesDto? = null,
    val error: String? = null,
)
