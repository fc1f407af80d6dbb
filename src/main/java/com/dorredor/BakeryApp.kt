/*
 * Application class that runs one-time startup setup and owns the app-wide session view model and
 * a background coroutine scope. Startup configures the osmdroid user agent, Firebase, notification
 * channels and the app container before it creates the session view model. It then routes API
 * session expiry to that view model.
 */
package com.dorredor

import android.app.Application
import com.dorredor.data.remote.ApiClient
import com.dorredor.di.AppContainer
import com.dorredor.push.BakeryNotificationHelper
import com.dorredor.session.SessionViewModel
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.osmdroid.config.Configuration

class BakeryApp : Application() {
    /**
     * Reading this before onCreate has run throws, since it is lateinit.
     */
    lateinit var sessionViewModel: SessionViewModel
        private set

    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Configuration.getInstance().userAgentValue = packageName
        // Normally done by Firebase's init provider; a host that starts no providers needs it here.
        FirebaseApp.initializeApp(this)
        BakeryNotificationHelper.createChannels(this)
        AppContainer.init(this)
        sessionViewModel = SessionViewModel()

        // Register session-expired callback for auto-logout
        ApiClient.setSessionExpiredHandler {
            sessionViewModel.onSessionExpired()
        }
    }
}
