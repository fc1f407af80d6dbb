package com.dorredor.data.remote

import com.dorredor.data.model.Role
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * Maps role strings read from JSON to [Role], accepting both the constant names and their
 * alternative names (OFFICE, STAFF, DELIVERIES, SHOP). Roles are written as their constant name.
 */
class RoleJsonAdapter : JsonAdapter<Role>() {

    override fun fromJson(reader: JsonReader): Role {
        val raw = reader.nextString()
        // Matching ignores case, so "shop" and "Shop" both become CLIENT; any unlisted string
        // throws instead of falling back to a role.
        return when (raw.uppercase()) {
            "CLIENT", "SHOP" -> Role.CLIENT
            "BIKER", "DELIVERIES" -> Role.BIKER
            "ADMIN" -> Role.ADMIN
            "KITCHEN", "STAFF" -> Role.KITCHEN
            "MANAGEMENT", "OFFICE" -> Role.MANAGEMENT
            else -> throw IllegalArgumentException("Unknown role '$raw'. Reinstall the latest app build.")
        }
    }

    /**
     * Always writes the constant name, so an alternative name read in is never written back.
     */
    override fun toJson(writer: JsonWriter, value: Role?) {
        if (value == null) writer.nullValue() else writer.value(value.name)
    }
}
