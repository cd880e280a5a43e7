/*
 * Receives push broadcasts and passes their extras to a new PushNotifier. The notifier is created
 * on each push, after it makes sure an "other" channel exists.
 */
package push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import appnavigation.AppNavigation
import appresources.AppResources
import logging.Logger

// The start: the push service delivers each push here as an explicit broadcast.
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notifier = PushNotifier(context, AppNavigation(), Logger(), AppResources())
        notifier.createChannel("other", "Other", null, NotificationManager.IMPORTANCE_DEFAULT)
        // Missing extras fall back to empty tag, title and deeplink, channel "other", or null for
        // image, message and logging extras.
        notifier.showPushNotification(
            intent.getStringExtra("tag") ?: "",
            intent.getStringExtra("title") ?: "",
            intent.getStringExtra("channel_id") ?: "other",
            intent.getParcelableExtra("image"),
            intent.getStringExtra("deeplink") ?: "",
            intent.getStringExtra("message"),
            intent.getSerializableExtra("logging_extras") as Map<String, Any>?,
        )
    }
}
