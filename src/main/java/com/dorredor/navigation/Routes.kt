/*
 * Holds the route strings for every screen, most of them prefixed by an area such as client/,
 * admin/, kitchen/ or delivery/.
 */
package com.dorredor.navigation

internal object Routes {
    /**
     * LOGIN and REGISTER are the destinations of the auth graph; roleHomeRoute picks one home
     * route per role from the rest.
     */
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val CLIENT_HOME = "client/home"
    const val CLIENT_CHECKOUT = "client/checkout"
    const val ADMIN_STAFF = "admin/staff"
    const val ADMIN_CLIENTS = "admin/clients"
    const val MANAGEMENT_SHOP = "management/shop"
    const val MANAGEMENT_PRODUCTS = "management/products"
    const val MANAGEMENT_ACCOUNTS = "management/accounts"
    const val MANAGEMENT_STAFF = "management/staff"
    const val MANAGEMENT_VEHICLES = "management/vehicles"
    const val KITCHEN_INCOMING = "kitchen/incoming"
    const val KITCHEN_RECEIVED = "kitchen/received"
    const val KITCHEN_PROGRESSIONS = "kitchen/progressions"
    const val KITCHEN_READY = "kitchen/ready"
    const val DELIVERY_READY = "delivery/ready"
    const val DELIVERY_MAP = "delivery/map"
    const val DELIVERY_TRANSIT = "delivery/transit"
    /**
     * PROFILE has no area prefix, like LOGIN and REGISTER.
     */
    const val PROFILE = "profile"
}
