package prod.apptest.com.webview.config

/** The file extensions that the web cache serves, starting from the static web resources. */
class CacheExtensionConfig {
    /**
     * Entries have no leading dot, and each instance has its own mutable set.
     */
    val extensions = hashSetOf(
        "html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg",
        "woff", "woff2", "ttf", "otf", "eot", "swf"
    )

    /**
     * Adding an extension already present changes nothing.
     */
    fun addExtension(extension: String) = apply { extensions.add(extension) }

    fun removeExtension(extension: String) = apply { extensions.remove(extension) }
}
