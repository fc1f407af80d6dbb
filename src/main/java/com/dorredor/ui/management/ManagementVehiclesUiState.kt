/*
 * Immutable vehicle-management screen state; loading starts false, and assigning and creating each
 * have their own busy flag.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.DeliveryStaffDto
import com.dorredor.data.remote.ManagementVehicleDto

data class ManagementVehiclesUiState(
    val vehicles: List<ManagementVehicleDto> = emptyList(),
    val deliveryStaff: List<DeliveryStaffDto> = emptyList(),
    val isLoading: Boolean = false,
    val isAssigning: Boolean = false,
    val isCreating: Boolean = false,
    val deletingVehicleId: Long? = null,
    val errorMessage: String? = null,
    val feedbackMessage: String? = null
)
