/*
 * Holds a username, password and phone number together as one value.
 */
package com.dorredor.data.remote

data class RegisterRequest(val username: String, val password: String, val phone: String)
