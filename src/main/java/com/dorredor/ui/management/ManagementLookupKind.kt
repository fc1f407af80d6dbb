/*
 * The lookup lists management can edit, each with its display title.
 */
package com.dorredor.ui.management

enum class ManagementLookupKind(val title: String) {
    CATEGORIES("Product types"),
    SIZES("Sizes"),
    FLAVOURS("Flavours"),
    CANCEL_REASONS("Cancel order reasons"),
    DELIVERY_FARES("Delivery fares"),
}
