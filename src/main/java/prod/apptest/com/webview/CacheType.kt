/*
 * Lists the web cache's modes. FORCE is the only one and is the builder's default.
 */
package prod.apptest.com.webview

enum class CacheType {
    FORCE
}
