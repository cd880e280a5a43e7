/*
 * Groups resource ids; drawables holds the notification icon id.
 */
package appresources

import no.nyhetsvarsel.op.R

class AppResources {
    class Drawables {
        val notificationIcon = R.drawable.notification_icon
    }

    val drawables = Drawables()
}
