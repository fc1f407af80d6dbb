package com.dorredor.data.remote

data class LoginRequest(val username: String, val password: String)
