/*
 * Logs, as warnings, the attribution changes and successful session tracking that Adjust reports.
 * Each entry is tagged with the package name of the given context. One instance implements both
 * listener interfaces, so it can serve as either one.
 */
package adjust

import android.content.Context
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import logging.Logger

/** Logs what Adjust reports for the app. */
class AdjustListener(private val context: Context) : OnAttributionChangedListener,
    OnSessionTrackingSucceededListener {
    override fun onAttributionChanged(attribution: AdjustAttribution?) {
        // The attribution may be null, and Logger then writes the text "null".
        Logger.w("Adjust attribution of {}: {}", context.packageName, attribution)
    }

    override fun onFinishedSessionTrackingSucceeded(sessionSuccess: AdjustSessionSuccess?) {
        Logger.w("Adjust session of {}: {}", context.packageName, sessionSuccess)
    }
}
