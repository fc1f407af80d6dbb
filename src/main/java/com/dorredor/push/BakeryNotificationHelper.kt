/*
 * Registers four notification channels and posts notifications built from push payloads.
 * createChannels should run before show, because on Android 8 and later a notification posted to
 * an unregistered channel is not displayed. show picks the channel from the payload's "audience"
 * key through channelFor, derives the notification id from "orderId" or the text, and attaches a
 * tap intent that opens MainActivity.
 */
package com.dorredor.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dorredor.MainActivity
import com.dorredor.R

object BakeryNotificationHelper {
  const val CHANNEL_ORDERS = "orders"
  const val CHANNEL_KITCHEN = "kitchen"
  const val CHANNEL_DELIVERY = "delivery"
  const val CHANNEL_STAFF = "staff"
  const val EXTRA_ORDER_ID = "order_id"

  fun createChannels(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    // The !! throws if the system service is null; repeating the call with the same ids updates
    // names and descriptions, but the system keeps each channel's first importance.
    manager!!.createNotificationChannels(
      listOf(
        NotificationChannel(
          CHANNEL_ORDERS,
          context.getString(R.string.notification_channel_orders),
          NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
          description = context.getString(R.string.notification_channel_orders_desc)
        },
        NotificationChannel(
          CHANNEL_KITCHEN,
          context.getString(R.string.notification_channel_kitchen),
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          description = context.getString(R.string.notification_channel_kitchen_desc)
        },
        NotificationChannel(
          CHANNEL_DELIVERY,
          context.getString(R.string.notification_channel_delivery),
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          description = context.getString(R.string.notification_channel_delivery_desc)
        },
        NotificationChannel(
          CHANNEL_STAFF,
          context.getString(R.string.notification_channel_staff),
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          description = context.getString(R.string.notification_channel_staff_desc)
        },
      )
    )
  }

  fun show(
    context: Context,
    title: String,
    body: String,
    data: Map<String, String>,
  ) {
    val channelId = channelFor(data)
    val orderId = data["orderId"]?.toLongOrNull()
    // Long.toInt keeps the low 32 bits, so orderId 4294967297 gives id 1; a later message for the
    // same order replaces the earlier one, and without an order id, identical title and body text
    // also replace each other.
    val notificationId = orderId?.toInt() ?: (title + body).hashCode()
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      // The extra is added only when "orderId" parses as a Long; "abc" yields null and no extra.
      orderId?.let { putExtra(EXTRA_ORDER_ID, it) }
    }
    // Using notificationId as the request code keeps one PendingIntent per notification, and
    // FLAG_UPDATE_CURRENT refreshes its extras on reuse.
    val pendingIntent = PendingIntent.getActivity(
      context,
      notificationId,
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    val notification = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(R.drawable.ic_launcher_foreground)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setPriority(
        when (channelId) {
          // Priority matches the channel importances and takes effect only on devices older than
          // Android 8, where channels do not exist.
          CHANNEL_KITCHEN, CHANNEL_DELIVERY, CHANNEL_STAFF -> NotificationCompat.PRIORITY_HIGH
          else -> NotificationCompat.PRIORITY_DEFAULT
        }
      )
      .build()

    val notificationManager = NotificationManagerCompat.from(context)
    notificationManager.notify(notificationId, notification)
  }

  /**
   * A missing or unknown audience falls back to the orders channel.
   */
  private fun channelFor(data: Map<String, String>): String =
    when (data["audience"]) {
      "kitchen" -> CHANNEL_KITCHEN
      "delivery" -> CHANNEL_DELIVERY
      "staff" -> CHANNEL_STAFF
      else -> CHANNEL_ORDERS
    }
}
