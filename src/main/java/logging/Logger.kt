/*
 * Writes warnings and errors to the Android log under one tag that callers can change.
 */
package logging

import android.util.Log

object Logger {
    var tag = "Logger"

    /** Fills each "{}" of the format with the next argument, in order. */
    fun w(format: String, vararg args: Any?) {
        val message = StringBuilder()
        var start = 0
        for (arg in args) {
            // Each "{}" takes the next argument. Extra arguments are dropped, and leftover "{}"
            // stay as written: w("a {} b {}", 1) gives "a 1 b {}".
            val at = format.indexOf("{}", start)
            if (at < 0) break
            message.append(format, start, at).append(arg)
            start = at + 2
        }
        Log.w(tag, message.append(format, start, format.length).toString())
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
