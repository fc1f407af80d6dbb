/*
 * Process-wide holder that builds the app's shared services once from the Application. init must
 * run before any lateinit field here is read. It sets up ApiClient and the session store, hooks
 * the stored session token into ApiClient, then hands one shared api instance to every repository.
 */
package com.dorredor.di

import android.app.Application
import com.dorredor.data.CartStore
import com.dorredor.data.local.SessionStore
import com.dorredor.data.remote.ApiClient
import com.dorredor.data.repository.AdminRepository
import com.dorredor.data.repository.AuthRepository
import com.dorredor.data.repository.CatalogRepository
import com.dorredor.data.repository.ManagementRepository
import com.dorredor.data.repository.OrderRepository
import com.dorredor.data.repository.ShopRepository

object AppContainer {
    /**
     * Reading any lateinit field before init has run throws UninitializedPropertyAccessException.
     * The private setters mean only init can assign them.
     */
    lateinit var app: Application
        private set
    lateinit var sessionStore: SessionStore
        private set

    lateinit var authRepository: AuthRepository
        private set
    lateinit var catalogRepository: CatalogRepository
        private set
    lateinit var orderRepository: OrderRepository
        private set
    lateinit var shopRepository: ShopRepository
        private set
    lateinit var adminRepository: AdminRepository
        private set
    lateinit var managementRepository: ManagementRepository
        private set

    /**
     * Unlike the other fields, this one is created when the object first loads, so it is usable
     * even before init.
     */
    val cartStore = CartStore()

    /**
     * Calling init again replaces every repository with a new instance, and the cart store is
     * kept.
     */
    fun init(app: Application) {
        this.app = app
        ApiClient.init(app)
        sessionStore = SessionStore(app)

        // Session token → ApiClient.
        ApiClient.tokenProvider = { sessionStore.getSessionToken() }

        // ApiClient.init has already run above, so the api is read only after ApiClient has the
        // Application.
        val api = ApiClient.api
        authRepository = AuthRepository(api, sessionStore)
        catalogRepository = CatalogRepository(api)
        orderRepository = OrderRepository(api)
        shopRepository = ShopRepository(api)
        adminRepository = AdminRepository(api)
        managementRepository = ManagementRepository(api)
    }
}
