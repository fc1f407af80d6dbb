package com.dorredor.data.model

/** User roles */
enum class Role { ADMIN, MANAGEMENT, KITCHEN, BIKER, CLIENT }
