/*
 * Holds the process's one web cache. getInstance returns a single eagerly made object, and init
 * builds a new interceptor that replaces any earlier one. interceptor stays null until init runs.
 */
package prod.apptest.com.webview

/** The single web cache of the app. */
class WebViewCacheInterceptorInst private constructor() {
    var interceptor: WebViewCacheInterceptor? = null
        private set

    fun init(builder: WebViewCacheInterceptor.Builder) {
        interceptor = WebViewCacheInterceptor(builder)
    }

    companion object {
        private val instance = WebViewCacheInterceptorInst()

        @JvmStatic
        fun getInstance() = instance
    }
}
