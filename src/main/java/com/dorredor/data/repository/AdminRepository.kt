package com.dorredor.data.repository

import com.dorredor.data.remote.ApiClient

/**
 * Absolute URLs pass through unchanged; relative paths get exactly one joining slash.
 */
internal fun resolveAssetUrl(path: String): String {
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val base = ApiClient.assetBaseUrl()
    return if (path.startsWith("/")) "$base$path" else "$base/$path"
}
