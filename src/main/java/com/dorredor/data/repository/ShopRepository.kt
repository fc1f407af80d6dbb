/*
 * Runs each shop request on PddApi inside runCatching, so any exception thrown by the call becomes
 * a failed Result instead of propagating. Each Result is then passed through mapError before it is
 * returned.
 */
package com.dorredor.data.repository

import com.dorredor.data.remote.BakeryLocationDto
import com.dorredor.data.remote.PddApi
import com.dorredor.data.remote.ShopStatusDto
import com.dorredor.data.remote.UpdateShopLocationRequest

class ShopRepository(private val api: PddApi) {
    suspend fun status(): Result<ShopStatusDto> =
        runCatching { api.shopStatus() }.mapError()

    suspend fun open(): Result<ShopStatusDto> =
        runCatching { api.openShop() }.mapError()

    suspend fun close(): Result<ShopStatusDto> =
        runCatching { api.closeShop() }.mapError()

    /**
     * Latitude and longitude go into the request in that order. The reply is a BakeryLocationDto,
     * not the shop status the other three calls return.
     */
    suspend fun updateLocation(lat: Double, lng: Double): Result<BakeryLocationDto> =
        runCatching { api.updateShopLocation(UpdateShopLocationRequest(lat, lng)) }.mapError()
}
