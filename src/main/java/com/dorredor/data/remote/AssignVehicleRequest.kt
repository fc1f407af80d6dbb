package com.dorredor.data.remote

data class AssignVehicleRequest(val bikerId: Long)
