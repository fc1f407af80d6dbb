package com.dorredor.data.remote

import com.dorredor.data.model.Role

data class CreateUserRequest(
    val username: String,
    val password: String,
    val phone: String?,
    val roles: List<Role>,
)
