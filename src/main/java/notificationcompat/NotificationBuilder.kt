/*
 * Wraps the platform Notification.Builder. Callers set the plain fields, then build() copies them
 * onto the wrapped builder, taking the small icon from the notification field's icon.
 * setAutoCancel, setLargeIcon and setStyle change the wrapped builder at once, so they must come
 * before build() to take effect. A BigPictureStyle attaches itself during setStyle.
 */
package notificationcompat

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import androidx.core.graphics.drawable.IconCompat

object PendingIntents {
    fun getActivities(context: Context, requestCode: Int, intents: Array<Intent>, flags: Int, options: Bundle?): PendingIntent? =
        PendingIntent.getActivities(context, requestCode, intents, flags, options)
}

class BigPictureStyle {
    var pictureIcon: IconCompat? = null
    var bigLargeIcon: Bitmap? = null
    var bigLargeIconSet = false

    fun build(builder: Notification.Builder) {
        val style = Notification.BigPictureStyle(builder).bigPicture(pictureIcon?.bitmap)
        // The flag lets the large icon be applied only on request, even when the bitmap is null.
        if (bigLargeIconSet) style.bigLargeIcon(bigLargeIcon)
    }
}

class NotificationBuilder(context: Context, channelId: String) {
    private val builder = Notification.Builder(context, channelId)
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = 0
    var category: String? = null
    var visibility = 0
    var contentIntent: PendingIntent? = null

    fun setAutoCancel(autoCancel: Boolean) = builder.setAutoCancel(autoCancel)

    fun setLargeIcon(icon: Bitmap) = builder.setLargeIcon(icon)

    // The style attaches itself to the builder.
    fun setStyle(style: BigPictureStyle) = style.build(builder)

    fun build(): Notification = builder.setSmallIcon(notification.icon).setContentTitle(contentTitle)
        .setContentText(contentText).setPriority(priority).setCategory(category).setVisibility(visibility)
        .setContentIntent(contentIntent).build()

    companion object {
        // Cuts text to 5 * 1024 = 5120 characters, so 6000 characters become 5120. Shorter text
        // and null pass through unchanged.
        fun limitLength(text: CharSequence?) = if (text != null && text.length > 5 * 1024) text.subSequence(0, 5 * 1024) else text
    }
}
