/*
 * Writes each error code and its throwable to the Android log.
 */
package logging

import android.util.Log

class Logger {
    fun logError(code: String, throwable: Throwable) {
        Log.e("Logger", code, throwable)
    }
}
