/*
 * Builds the WebView's disk cache from a Builder. The constructor copies the builder's path, size
 * and timeouts into a new OkHttpClient with an OkHttp Cache, and keeps the extension config and
 * cache type for callers to read. Builder setters return the builder, so calls chain, and every
 * value has a default. A bare Builder(context) gives a 100 MiB cache in cacheDir/web_view_cache
 * with 20 s timeouts. Reassigning a Builder field later doesn't change an existing interceptor,
 * but the CacheExtensionConfig object is shared with it.
 */
package prod.apptest.com.webview

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import logging.Logger
import okhttp3.Cache
import okhttp3.OkHttpClient
import prod.apptest.com.webview.config.CacheExtensionConfig

/** The WebView's disk cache: an OkHttp client with a cache, and what it serves from there. */
class WebViewCacheInterceptor(builder: Builder) {
    /**
     * Timeouts are set in seconds, and OkHttp reports them in milliseconds, so the default of 20
     * reads back as 20000 from connectTimeoutMillis.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cache(Cache(builder.path, builder.size))
        .connectTimeout(builder.connectSeconds, TimeUnit.SECONDS)
        .readTimeout(builder.readSeconds, TimeUnit.SECONDS)
        .build()
    val extensionConfig = builder.extensionConfig
    val cacheType = builder.type

    init {
        // This is logged only when debug is set, and it shows the values the client was built
        // with.
        if (builder.debug) {
            Logger.w("web cache: {}, {} bytes, {} s connect, {} s read, {}",
                builder.path, builder.size, builder.connectSeconds, builder.readSeconds, cacheType)
        }
    }

    class Builder(context: Context) {
        internal var path = File(context.cacheDir, "web_view_cache")
        /**
         * This is 100 * 1024 * 1024 = 104,857,600 bytes; the L makes the product a Long.
         */
        internal var size = 100 * 1024 * 1024L
        internal var connectSeconds = 20L
        internal var readSeconds = 20L
        internal var extensionConfig = CacheExtensionConfig()
        internal var type = CacheType.FORCE
        internal var debug = false

        fun setCachePath(file: File) = apply { path = file }
        fun setCacheSize(bytes: Long) = apply { size = bytes }
        fun setConnectTimeoutSecond(seconds: Long) = apply { connectSeconds = seconds }
        fun setReadTimeoutSecond(seconds: Long) = apply { readSeconds = seconds }
        fun setCacheExtensionConfig(config: CacheExtensionConfig) = apply { extensionConfig = config }
        fun setCacheType(cacheType: CacheType) = apply { type = cacheType }
        fun setDebug(on: Boolean) = apply { debug = on }
    }
}
