/*
 * Packs a web page's url and two flags into a Bundle under fixed keys.
 */
package webpage

import android.os.Bundle

class WebPageArgs(private val url: String, private val openExternally: Boolean, private val fromPush: Boolean) {
    fun toBundle() = Bundle().apply {
        putString("url", url)
        putBoolean("openExternally", openExternally)
        putBoolean("fromPush", fromPush)
    }
}
