package com.dorredor.data.remote

import com.dorredor.data.model.Role

/** Request body for a staff log-in, identified only by the [Role]. */
data class StaffLogInRequest(val role: Role)
