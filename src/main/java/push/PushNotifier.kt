/*
 * Registers notification channels and turns an incoming push message into a posted system
 * notification that opens a web page screen inside a navigation graph. showPushNotification checks
 * the deep link, picks a graph from the link text, and collects the start-graph, web-page and
 * logging arguments into one bundle. It then inflates that graph into a deep-link builder, hashes
 * the arguments and destinations into a request code, and wraps the resulting task stack in a
 * pending intent. Finally it chooses a channel and posts the notification under an id taken from
 * the tag. On Android O and later, channels should be registered through createChannel first, or
 * the message falls back to the "other" channel, which this class never creates.
 */
package push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Patterns

import androidx.core.graphics.drawable.IconCompat

import appnavigation.AppNavigation

import appresources.AppResources

import deeplink.DeepLinkBuilder

import logging.Logger

import navgraph.AnyNavigatorProvider
import navgraph.GraphInflater

import navigation.Navigation

import no.nyhetsvarsel.op.R

import notificationcompat.BigPictureStyle
import notificationcompat.NotificationBuilder
import notificationcompat.PendingIntents

import webpage.WebPageArgs

typealias Tag = String
typealias Title = String
typealias DeeplinkUrl = String
typealias Body = String

class PushNotifier(
    private val context: Context,
    private val navigation: Navigation,
    private val logger: Logger,
    private val resources: AppResources,
) {
    companion object

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Registers the channel with the system and hands back the same object, so the caller can keep
     * using it after registration.
     */
    fun createChannel(
        channelId: String,
        name: String,
        description: String?,
        importance: Int,
    ): NotificationChannel {
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = description
        notificationManager.createNotificationChannel(channel)
        return channel
    }

    fun showPushNotification(
        tag: Tag,
        title: Title,
        channelId: String,
        image: Bitmap?,
        deeplink: DeeplinkUrl,
        message: Body?,
        loggingExtras: Map<String, Any>?,
    ) {
        // A link that fails the web URL pattern is logged and dropped, so no notification appears
        // for it.
        if (!Patterns.WEB_URL.matcher(deeplink).matches()) {
            logger.logError("ERROR_BROWSER_UNABLE_TO_OPEN_URL", IllegalArgumentException("Received push notification doesn't have valid url"))
            return
        }
        val appNavigation = (navigation as AppNavigation)

        val parsedUri = Uri.parse(deeplink)
        // The match is a plain substring test over the whole URL, so "pushalert" in the host, path
        // or query all select the push alert graph.
        val graphId = if (parsedUri.toString().contains("pushalert")) appNavigation.pushAlertGraphId else appNavigation.defaultGraphId

        val extraArgs = Bundle()
        val graphArg = Bundle().apply {
            putInt("navigation_start_graph", graphId)
        }
        // The per-graph start arguments are merged after the start graph key and the web page
        // arguments come after them, so a later bundle overwrites any earlier key with the same
        // name.
        appNavigation.graphStartArguments[graphId]?.let { graphArg.putAll(it) }
        extraArgs.apply { putAll(graphArg) }
        extraArgs.apply { putAll(WebPageArgs(deeplink, false, true).toBundle()) }
        loggingExtras?.let {
            extraArgs.putSerializable(
                "logging_extras",
                LinkedHashMap(it),
            )
        }

        val deepLinkBuilder = DeepLinkBuilder(context)
        deepLinkBuilder.graph = GraphInflater(deepLinkBuilder.context, AnyNavigatorProvider()).inflate(graphId)
        deepLinkBuilder.verifyAllDestinations()
        deepLinkBuilder.setDestination(R.id.nav_graph_web_page)
        deepLinkBuilder.globalArgs = extraArgs
        // The same bundle also goes on the launch intent under the navigation controller's
        // deep-link extras key.
        deepLinkBuilder.intent.putExtra("android-support-nav:controller:deepLinkExtras", extraArgs)

        // The request code is derived from the arguments and destinations so that
        // different deep links get different pending intents.
        var requestCode = 0
        // Each value hash is mixed in with a factor of 31, in the bundle's key order, and Int
        // arithmetic wraps silently on overflow; for example, hashes 1 then 2 give 0*31+1 = 1,
        // then 1*31+2 = 33, and each destination id is then folded in the same way.
        val globalArgs = deepLinkBuilder.globalArgs
        if (globalArgs != null) {
            for (key in globalArgs.keySet()) {
                val value = globalArgs.get(key)
                requestCode = requestCode * 31 + (value?.hashCode() ?: 0)
            }
        }
        for (destination in deepLinkBuilder.destinations) {
            requestCode = requestCode * 31 + destination.destinationId
            val destinationArgs = destination.arguments
            if (destinationArgs != null) {
                for (key in destinationArgs.keySet()) {
                    val value = destinationArgs.get(key)
                    requestCode = requestCode * 31 + (value?.hashCode() ?: 0)
                }
            }
        }
        val taskStack = deepLinkBuilder.createTaskStackBuilder()
        if (taskStack.intents.isEmpty()) {
            throw IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent")
        }
        val stackIntents: Array<Intent> = taskStack.intents.toTypedArray()
        // The first intent is copied before the flags are added, and FLAG_ACTIVITY_NEW_TASK lets
        // the stack start from a context that is not an activity.
        stackIntents[0] = Intent(stackIntents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
        // With FLAG_UPDATE_CURRENT, a later notification that resolves to the same request code
        // and intents replaces the extras of the earlier pending intent.
        val contentIntent =
            PendingIntents.getActivities(
                taskStack.context,
                requestCode,
                stackIntents,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                null,
            )!!

        // The version check short-circuits, so getNotificationChannel, which only exists from O
        // onward, is never called on older releases.
        val pushNotificationChannelId =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                notificationManager.getNotificationChannel(channelId) != null
            ) {
                channelId
            } else {
                logger.logError("ERROR_NOTIFICATION-CHANNEL-NOT-FOUND-FALLBACK", Error("Notification channel not found, using fallback 'other'"))
                "other"
            }
        val notificationBuilder =
            NotificationBuilder(
                context,
                pushNotificationChannelId,
            )
        notificationBuilder.setAutoCancel(true)

        notificationBuilder.notification.icon = resources.drawables.notificationIcon
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(title)
        notificationBuilder.contentText = NotificationBuilder.limitLength(message)
        // Public visibility shows the content on the lock screen.
        notificationBuilder.priority = Notification.PRIORITY_DEFAULT
        notificationBuilder.category = Notification.CATEGORY_PROMO
        notificationBuilder.visibility = Notification.VISIBILITY_PUBLIC
        notificationBuilder.contentIntent = contentIntent

        if (image != null) {
            notificationBuilder.setLargeIcon(image)
            val bigPicture = BigPictureStyle()
            bigPicture.pictureIcon = IconCompat.createWithBitmap(image)
            bigPicture.bigLargeIcon = null
            bigPicture.bigLargeIconSet = true
            notificationBuilder.setStyle(bigPicture)
        }
        // A non-empty tag gives a stable id, so a second push with the same tag replaces the shown
        // notification. An empty tag uses the uptime cut to Int, so each such push usually appears
        // as a separate notification.
        val notificationId = if (tag.isNotEmpty())
            tag.hashCode() else
            SystemClock.uptimeMillis().toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
