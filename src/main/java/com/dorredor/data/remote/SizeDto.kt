/*
 * One size, given as a numeric id paired with its name.
 */
package com.dorredor.data.remote

data class SizeDto(val id: Long, val name: String)
