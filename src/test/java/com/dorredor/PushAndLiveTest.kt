/*
 * Drives push and live-update handling through the running app. Pushes go straight into a freshly
 * created BakeryFirebaseMessagingService. Topic subscriptions are read back from
 * ShadowFirebaseMessaging's static in-memory set, which every test shares, and notifications are
 * read from the NotificationManager shadow. The cook helpers wait for the sign-in's own topic
 * syncs to finish before a test changes anything on the server.
 */
package com.dorredor

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.Role
import com.dorredor.data.model.Role.ADMIN
import com.dorredor.data.model.Role.BIKER
import com.dorredor.data.model.Role.CLIENT
import com.dorredor.data.model.Role.KITCHEN
import com.dorredor.data.model.Role.MANAGEMENT
import com.dorredor.data.remote.AuthResponse
import com.dorredor.data.remote.StaffLogInRequest
import com.dorredor.data.remote.UpdateOrderStatusRequest
import com.dorredor.data.remote.UpdateUserPhoneRequest
import com.dorredor.di.AppContainer
import com.dorredor.live.LiveUpdateClient
import com.dorredor.live.LiveUpdateEvent
import com.dorredor.push.BakeryFirebaseMessagingService
import com.dorredor.push.FcmTopicManager
import com.dorredor.stubs.fcm.ShadowFirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Issue 4: push notifications and live updates (JOBS.md §1.8, §1.9), through MainActivity against the stand-in server. */
class PushAndLiveTest : SessionAppTest() {
    private val app get() = compose.activity.application
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Each call builds a new service and calls onMessageReceived directly, so no FCM delivery
     * happens; the pairs become the message's data map.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(BakeryFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("bakery@fcm.googleapis.com").setData(mapOf(*data)).build())

    /** Has the admin give [username] a new phone, which only a fresh auth/me brings into the stored session. */
    private fun changePhoneOnServer(username: String, phone: String) = runBlocking {
        // The user's id comes from a client signed in as that user, while the phone change goes
        // through the default api() client.
        api().updateUserPhone(api(username, "pw").me().userId, UpdateUserPhoneRequest(phone))
    }

    /** A kitchen user signed in, once the topic syncs of the sign-in itself have read the user. */
    private fun signInAsCook() {
        createUser("cook", "pw", KITCHEN)
        signIn("cook", "pw")
        waitForText("cook · Client")
        // Gives the sign-in's user re-reads time to answer, so a late answer cannot store an older
        // session over what the test changes next.
        Thread.sleep(1_000)
    }

    @Test
    fun theNotificationPermissionIsAskedOnceSignedIn() {
        waitForText("Sign In")
        // Before sign-in no permission request has been made at all.
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
        signIn("admin", "admin123")
        waitForText("admin · Client")
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
    }

    /** The cook signed in, once the device holds just the cook's own topic; returns the cook's id. */
    private fun signInAsCookWithOwnTopic(): Long {
        signInAsCook()
        val cook = runBlocking { api("cook", "pw").me().userId }
        // Requires exactly the personal topic, so an off-duty cook holds no role topic.
        waitFor { ShadowFirebaseMessaging.topics == setOf("user_$cook") }
        return cook
    }

    @Test
    fun aKitchenUsersTopicsFollowTheClockBookAndAreDroppedOnLogout() {
        val cook = signInAsCookWithOwnTopic()
        // This is the live shadow set, not a copy, so the later waits see subscriptions as they
        // change.
        val topics = ShadowFirebaseMessaging.topics
        // The clock book's log-in reaches the app as the live STAFF_LOGGED_IN, which re-reads the user.
        runBlocking { admin.logInStaff(cook, StaffLogInRequest(KITCHEN)) }
        waitFor { topics == setOf("user_$cook", "role_kitchen_on") }
        logout()
        waitFor { topics.isEmpty() }
    }

    @Test
    fun topicsHeldBeforeARestartAreDroppedOnLogout() {
        signInAsCookWithOwnTopic()
        settle()
        // A restart empties what the manager holds in memory; the device keeps its topics.
        (FcmTopicManager::class.java.getDeclaredField("activeTopics").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        logout()
        waitFor { ShadowFirebaseMessaging.topics.isEmpty() }
    }

    @Test
    fun topicsFollowTheRolesAndTheRolesOnDuty() {
        // The AuthResponse has user id 7, so every result includes user_7.
        fun topics(roles: List<Role>, onDuty: List<Role>) = FcmTopicManager.desiredTopics(
            AuthResponse("t", "t", 7, "u", null, CLIENT, roles, emptyList(), onDuty),
        )
        // Held roles alone give no role topic when none is on duty.
        assertEquals(setOf("user_7"), topics(listOf(CLIENT, KITCHEN, BIKER), emptyList()))
        // With KITCHEN, BIKER and ADMIN all on duty, ADMIN adds no topic.
        assertEquals(setOf("user_7", "role_kitchen_on", "role_biker_on"), topics(listOf(KITCHEN, BIKER, ADMIN), listOf(KITCHEN, BIKER, ADMIN)))
        // MANAGEMENT is held but not on duty, yet role_management_on still appears, while BIKER
        // appears only as on duty here.
        assertEquals(setOf("user_7", "role_kitchen_on", "role_management_on"), topics(listOf(MANAGEMENT, BIKER), listOf(BIKER)))
    }

    @Test
    fun aPushShowsANotificationInItsAudiencesChannelAndAStaffMessageRefreshesTheSession() {
        // The four channels already exist before any push arrives.
        assertEquals(setOf("orders", "kitchen", "delivery", "staff"), notifications.notificationChannels.map { it.id }.toSet())
        push("title" to "New order", "body" to "Order #42 is waiting", "audience" to "kitchen", "orderId" to "42")
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("kitchen", shown.channelId)
        assertEquals("New order", shown.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification must start MainActivity.
        shown.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        signInAsCook()
        changePhoneOnServer("cook", "0698888888")
        // The phone was changed only on the server, so seeing it in the session store proves this
        // push triggered a fresh read of the user.
        push("type" to "STAFF_LOGGED_IN")
        waitFor { AppContainer.sessionStore.getPhone() == "0698888888" }
    }

    @Test
    fun notificationsPickTheirChannelByAudienceAndReplaceByOrder() {
        push("title" to "Out", "body" to "On its way", "audience" to "delivery", "orderId" to "5")
        push("title" to "Out", "body" to "Arriving", "audience" to "delivery", "orderId" to "5")
        push("title" to "Hello", "body" to "Thanks", "audience" to "someone")
        // Four pushes leave two notifications. The second order-5 push replaces the first, the
        // unknown audience "someone" lands in "orders", and a push without a body shows nothing.
        push("title" to "No body")
        val shown = shadowOf(notifications).allNotifications
        assertEquals(setOf("delivery" to "Arriving", "orders" to "Thanks"), shown.map { it.channelId to it.extras.getString(Notification.EXTRA_TEXT) }.toSet())
    }

    @Test
    fun anOrderChangedByTheKitchenReachesTheClientsOrdersUntilLogout() {
        createUser("alice", "pw")
        val productId = productOnSale()
        val later = placeOrder("alice", productId)
        val shown = placeOrder("alice", productId)
        // A synchronized list, because the collector appends on an IO thread while the test thread
        // reads it.
        val events = Collections.synchronizedList(mutableListOf<LiveUpdateEvent>())
        val listener = CoroutineScope(Dispatchers.IO)
        // The collector starts before sign-in, so it also records events from after logout.
        listener.launch { LiveUpdateClient.events.collect { events += it } }
        signIn("alice", "pw")
        click("Заказы")
        waitForText("Order #$shown")
        runBlocking { api().staffUpdateStatus(shown, UpdateOrderStatusRequest(OrderStatus.UNAVAILABLE)) }
        waitForText("Unavailable")
        openDrawer()
        clickShown("Logout")
        waitForText("Sign In")
        // This change comes after logout, so it must never reach the collected events.
        runBlocking { api().staffUpdateStatus(later, UpdateOrderStatusRequest(OrderStatus.UNAVAILABLE)) }
        // Leaves time for any stray event to arrive before collection stops.
        Thread.sleep(1_000)
        listener.cancel()
        assertTrue(events.any { it.orderId == shown } && events.none { it.orderId == later })
    }
}
