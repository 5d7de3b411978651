package web

import java.util.Locale

object UrlCleaner {
    /** The user agent of the app's requests, set at start-up. */
    var userAgent: String? = null

    /**
     * The cleaned form of an address, so that variants of one address are equal: trimmed, the
     * fragment dropped, the query dropped when dropQuery is true, scheme and host lower-cased and a
     * trailing "/" of the path dropped.
     */
    fun getCleanURL(url: String, dropQuery: Boolean): String {
        // The fragment goes first so that a "?" inside it is not taken for a query.
        var address = url.trim().substringBefore('#')
        if (dropQuery) address = address.substringBefore('?')
        val path = address.substringBefore('?')
        val query = address.removePrefix(path)
        // Only one trailing "/" goes, and only from the path: "a/?x=1" becomes "a?x=1".
        address = path.removeSuffix("/")
        val schemeEnd = address.indexOf("://")
        // Without "://", everything before the first "/" counts as host.
        val hostEnd = address.indexOf('/', if (schemeEnd < 0) 0 else schemeEnd + 3)
            .let { if (it < 0) address.length else it }
        return address.substring(0, hostEnd).lowercase(Locale.ROOT) + address.substring(hostEnd) + query
    }
}
