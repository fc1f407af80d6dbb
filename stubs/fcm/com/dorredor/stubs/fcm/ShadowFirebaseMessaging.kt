// Stand-in for Firebase Cloud Messaging's topic service, which is not reached here: a Robolectric shadow of the two
// members the app calls (FcmTopicManager), registered in src/test/resources/robolectric.properties. The rest of
// FirebaseMessaging stays the real firebase-messaging class.
package com.dorredor.stubs.fcm

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Keeps this device's subscribed topics in memory and completes each call at once, as FCM does once it answers. */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    fun subscribeToTopic(topic: String): Task<Void?> {
        topics += topic
        return Tasks.forResult(null)
    }

    @Implementation
    fun unsubscribeFromTopic(topic: String): Task<Void?> {
        topics -= topic
        return Tasks.forResult(null)
    }

    companion object {
        /** The topics this device is subscribed to. */
        val topics: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
