package com.dorredor.data.remote

data class CreateVehicleRequest(val registrationNumber: String, val name: String?)
