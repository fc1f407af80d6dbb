package com.dorredor.data.remote

/** Request body enabling (true) or disabling (false) a user account. */
data class SetUserEnabledRequest(val enabled: Boolean)
