/*
 * Lists the three kinds of pin a map can show.
 */
package com.dorredor.ui.biker

enum class MapPinKind { BAKERY, BIKER, CLIENT }
