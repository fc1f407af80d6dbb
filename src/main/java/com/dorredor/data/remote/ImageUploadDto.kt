package com.dorredor.data.remote

/** The stored image's URL, absolute or relative to the asset base. */
data class ImageUploadDto(val url: String)
