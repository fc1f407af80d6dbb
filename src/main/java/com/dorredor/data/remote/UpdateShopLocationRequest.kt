package com.dorredor.data.remote

data class UpdateShopLocationRequest(val lat: Double, val lng: Double)
