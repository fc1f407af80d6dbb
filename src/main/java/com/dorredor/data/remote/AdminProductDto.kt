package com.dorredor.data.remote

/** The admin catalog lists the same product rows as the public one. */
typealias AdminProductDto = ProductDto
