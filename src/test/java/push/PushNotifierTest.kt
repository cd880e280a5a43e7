/*
 * Runs the push path under Robolectric. Each test sends a broadcast to PushReceiver and idles the
 * main looper so onReceive runs. It then inspects what was posted to the shadow
 * NotificationManager, the saved intents of each content PendingIntent, and ShadowLog. State stays
 * shared within a test, so every check sees what earlier pushes left behind.
 */
package push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import appnavigation.AppNavigation
import appresources.AppResources
import deeplink.DeepLinkBuilder
import logging.Logger
import navgraph.AnyNavigatorProvider
import navgraph.GraphInflater
import no.nyhetsvarsel.op.R
import notificationcompat.NotificationBuilder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushNotifierTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * The deeplink defaults to a valid https URL; extras lets a test add or override extras before
     * sending.
     */
    private fun push(tag: String = "", url: String = "https://example.com/news", extras: Intent.() -> Unit = {}) {
        context.sendBroadcast(Intent(context, PushReceiver::class.java).putExtra("tag", tag).putExtra("deeplink", url).apply(extras))
        // The broadcast is delivered through the main looper, so nothing is posted until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun posted() = shadowOf(manager).allNotifications

    /**
     * Requires exactly one posted notification whose content intent saved exactly one intent.
     */
    private fun deepLinkIds() = shadowOf(posted().single().contentIntent).savedIntents.single()
        .getIntArrayExtra("android-support-nav:controller:deepLinkIds")!!

    private fun logged(code: String) = ShadowLog.getLogs().any { it.msg == code }

    @Test
    fun createChannelMakesAChannel() {
        PushNotifier(context, AppNavigation(), Logger(), AppResources())
            .createChannel("news", "News", "Breaking news", NotificationManager.IMPORTANCE_HIGH)
        assertEquals("Breaking news", manager.getNotificationChannel("news").description)
    }

    @Test
    fun pushPostsNotificationThatDeepLinksToTheWebPage() {
        push()
        val notification = posted().single()
        assertEquals(R.drawable.notification_icon, notification.smallIcon.resId)
        val intent = shadowOf(notification.contentIntent).savedIntents.single()
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        @Suppress("DEPRECATION")
        val args = intent.getParcelableExtra<Bundle>("android-support-nav:controller:deepLinkArgs")!!
        // The deep-link args carry the url and the xml id of the start graph.
        assertEquals("https://example.com/news", args.getString("url"))
        assertEquals(R.xml.nav_graph_default, args.getInt("navigation_start_graph"))
        assertArrayEquals(intArrayOf(R.id.nav_graph_default, R.id.nav_graph_web_page), deepLinkIds())
    }

    @Test
    fun invalidUrlPostsNothingAndMissingChannelFallsBack() {
        push(url = "not a url")
        assertTrue(posted().isEmpty() && logged("ERROR_BROWSER_UNABLE_TO_OPEN_URL"))
        // The invalid push posted nothing, so single() sees only this fallback notification.
        push { putExtra("channel_id", "missing") }
        assertEquals("other", posted().single().channelId)
        assertTrue(logged("ERROR_NOTIFICATION-CHANNEL-NOT-FOUND-FALLBACK"))
    }

    @Test
    fun pushAlertUrlPicksThePushAlertGraph() {
        push(url = "https://example.com/news?from=pushalert")
        // A from=pushalert query makes the push-alert graph the first deep-link id.
        assertEquals(R.id.nav_graph_push_alert, deepLinkIds()[0])
    }

    @Test
    fun imageGivesBigPicture() {
        push { putExtra("image", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
        // An image extra switches the notification to the big picture template.
        assertEquals(Notification.BigPictureStyle::class.java.name, posted().single().extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun sameTagReplacesWhileEmptyTagsDoNot() {
        push(tag = "a")
        push(tag = "a")
        push()
        // The two "a" pushes end up as one notification and each empty-tag push adds its own, so 1
        // + 2 = 3.
        SystemClock.sleep(1)
        push()
        assertEquals(3, posted().size)
    }

    @Test
    fun limitLengthCutsLongText() {
        // 6000 characters are cut to 5120; short text comes back as is.
        assertEquals(5 * 1024, NotificationBuilder.limitLength("x".repeat(6000))!!.length)
        assertEquals("short", NotificationBuilder.limitLength("short"))
    }

    @Test
    fun destinationMissingFromGraphIsRefused() {
        val builder = DeepLinkBuilder(context)
        builder.graph = GraphInflater(context, AnyNavigatorProvider()).inflate(R.xml.nav_graph_default)
        builder.setDestination(R.id.nav_graph_push_alert)
        // The push-alert graph's id is not a child of the default graph, so verification throws.
        assertThrows(IllegalArgumentException::class.java) { builder.verifyAllDestinations() }
    }
}
