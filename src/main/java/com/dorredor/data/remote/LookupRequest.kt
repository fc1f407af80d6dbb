package com.dorredor.data.remote

/** Body for creating or renaming a flavour or size. */
data class LookupRequest(val name: String)
