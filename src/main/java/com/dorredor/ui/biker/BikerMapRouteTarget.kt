/*
 * Lists the two destinations a biker route can aim at, the client or the bakery.
 */
package com.dorredor.ui.biker

enum class BikerMapRouteTarget {
    CLIENT,
    BAKERY,
}
