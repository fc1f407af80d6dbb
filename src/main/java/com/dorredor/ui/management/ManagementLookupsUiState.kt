/*
 * Holds everything the lookup settings screen renders: which lookup is open, one list per lookup
 * kind, and the loading, busy, error and message fields that ManagementLookupsViewModel replaces
 * through copy.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.DeclineReasonDto
import com.dorredor.data.remote.DistanceBracketDto
import com.dorredor.data.remote.FlavourDto
import com.dorredor.data.remote.SizeDto

/**
 * busyId is the id of the row being saved or deleted, and 0 while a new item is created.
 */
data class ManagementLookupsUiState(
    val activeKind: ManagementLookupKind? = null,
    val isLoading: Boolean = false,
    val categories: List<CategoryDto> = emptyList(),
    val sizes: List<SizeDto> = emptyList(),
    val flavours: List<FlavourDto> = emptyList(),
    val brackets: List<DistanceBracketDto> = emptyList(),
    val declineReasons: List<DeclineReasonDto> = emptyList(),
    val error: String? = null,
    val message: String? = null,
    val busyId: Long? = null,
    val isUploadingImage: Boolean = false
)
