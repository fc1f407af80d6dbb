package com.dorredor.data.remote

data class AssignBikerRequest(val bikerId: Long, val orderIds: List<Long>)
