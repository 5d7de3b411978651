/*
 * Sets up process-wide state when the app process starts. attachBaseContext gives each non-main
 * process its own WebView data directory and checks the lock file there. onCreate then reads
 * manifest metadata into companion fields, derives a stable device id and a custom user agent,
 * builds preference keys from the merchant name, and starts the web cache and tracking libraries.
 * The companion fields act as shared globals. saveList and saveLastUrl need the preferences and
 * keys that onCreate sets, so they fail if called before it or after onCreate returned early.
 */
package prod.apptest.com

import web.UrlCleaner
import config.AppConfig
import globals.AppGlobals
import device.DeviceIds
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.webkit.WebSettings
import android.webkit.WebView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.io.StringWriter
import java.nio.channels.FileLock
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import prod.apptest.com.webview.CacheType
import prod.apptest.com.webview.WebViewCacheInterceptor
import prod.apptest.com.webview.WebViewCacheInterceptorInst
import prod.apptest.com.webview.config.CacheExtensionConfig
import logging.Logger
import text.Texts
import adjust.AdjustListener
import adjust.AdjustLifecycleCallbacks

class AppTestApp : Application() {
    /**
     * These initial values are partly replaced in onCreate (enabled becomes false, mode 0) before
     * the object is published through AppGlobals.appConfig.
     */
    val settings = AppConfig().apply {
        enabled = true
        textColor = -1
        backgroundColor = -1
        duration = -1L
        cancelable = true
        loadingText = "加载中..."
        successText = "加载成功"
    }
    var preferences: SharedPreferences? = null
    /**
     * Non-null only after getApplicationInfo succeeds in onCreate; the metadata reads that follow
     * use it with !!.
     */
    @JvmField var applicationInfo: ApplicationInfo? = null
    var webView: WebView? = null

    public override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // setDataDirectorySuffix exists from API 28; older versions return here with no suffix and
        // no lock-file check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        try {
            var processName: String? = null
            val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // Finds this process's name by matching its pid in the running-process list; if no
            // entry matches, processName stays null.
            for (processInfo in activityManager.runningAppProcesses) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    processName = processInfo.processName
                    break
                }
            }
            var suffix = ""
            // The main process, whose name equals the package name, keeps the default directory
            // and an empty suffix. Any other process gets its own, e.g. process "pkg:web" gives
            // suffix "_pkg:web" and lock path app_webview_pkg:web/webview_data.lock. An empty name
            // falls back to the package name.
            if (!TextUtils.equals(context.packageName, processName)) {
                val name = if (TextUtils.isEmpty(processName)) context.packageName else processName!!
                WebView.setDataDirectorySuffix(name)
                suffix = "_$name"
            }
            // Runs in both cases, so the lock path checked matches the directory this process's
            // WebView will use.
            resetWebViewLock(context, suffix)

        } catch (throwable: Exception) {
            // Failures are only logged; startup continues with the default WebView directory.
            Logger.e("webview setDataDirectorySuffix failure", throwable)
        }
    }

    override fun onCreate() {
        // Set before anything else, so code that reads the companion instance during the rest of
        // startup finds it.
        instance = this
        super.onCreate()
        try {
            applicationInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            settings.enabled = false
            settings.mode = 0
            settings.textColor = -1
            settings.cancelable = true
            AppGlobals.appConfig = settings
        } catch (cause: PackageManager.NameNotFoundException) {
            Logger.e("Load build args failed", cause)
            // Returning here leaves preferences and all key fields null, so the later save methods
            // would throw.
            return
        }
        preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        applicationInfo!!.metaData.getString("appName")
        merchant = applicationInfo!!.metaData.getString("merchant")
        merchant_url = applicationInfo!!.metaData.getString("merchant_url")
        version = applicationInfo!!.metaData.getString("version")
        backupDomain = applicationInfo!!.metaData.getString("backupDomain")
        // Stored as an int; only the value 1 means true.
        singleLine = 1 == applicationInfo!!.metaData.getInt("isSingleLine", 0)
        // Trace: " AB_12 " is lowercased and trimmed to "ab_12", then its first underscore is
        // removed, giving "ab12". "_0" becomes "0" and then the empty string.
        affiliateCode =
            applicationInfo!!.metaData.getString("affiliateCode", "")?.lowercase(Locale.getDefault())
                ?.trim { it <= ' ' }
        affiliateCode = affiliateCode?.replaceFirst("_", "")
        if (affiliateCode == "0") affiliateCode = ""
        // "0" marks an absent key; the SDK setup below skips any key still equal to "0".
        appsFlyerKey = applicationInfo!!.metaData.getString("APPSFLYER_KEY", "0")
        adjustAppToken = applicationInfo!!.metaData.getString("ADJUST_APP_TOKEN", "0")
        openInstallKey = applicationInfo!!.metaData.getString("com.openinstall.APP_KEY", "0")
        device = applicationInfo!!.metaData.getInt("device", 1)
        agentName = applicationInfo!!.metaData.getString("AGENT_NAME")
        // appName comes from the merchant metadata. The key building below uses appName!!, so a
        // manifest without merchant throws there.
        appName = merchant
        updateUrl = "https://$appName.www.update-server.example/api/app/latest?os=android"

        Logger.tag = "Shell_log"
        Logger.w("applicationId={}, packageName={}", "prod.app_99abpkrf1.com", this.applicationContext.packageName)
        Logger.w("merchantValue={}", merchant)
        Logger.w("merchant_urlValue={}", merchant_url)
        Logger.w("merchant_appnames={}", appName)
        Logger.w("getupdata={}", updateUrl)
        Logger.w("backupDomain={}", backupDomain)
        Logger.w("affiliateCode={}", affiliateCode)
        Logger.w("device={}", device)
        // Device id: the stored one, else derived from ANDROID_ID, else generated
        if (DeviceIds.deviceId == null) {
            synchronized(DeviceIds::class.java) {
                if (DeviceIds.deviceId == null) {
                    val sharedPreferences = getSharedPreferences("device_stats.xml", MODE_PRIVATE)
                    val storedId = sharedPreferences.getString("device_id", null)
                    val uuid: UUID = if (storedId != null) {
                        UUID.fromString(storedId)
                    } else {
                        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                        if ("9774d56d682e549c" != androidId) {
                            UUID.nameUUIDFromBytes(androidId!!.toByteArray(StandardCharsets.UTF_8))
                        } else {
                            DeviceIds.randomUuid()
                        }
                    }
                    DeviceIds.deviceId = uuid
                    sharedPreferences.edit().putString("device_id", DeviceIds.deviceId.toString()).apply()
                }
            }
        }
        val deviceId = DeviceIds.deviceId.toString()
        Logger.w("UUID={}", deviceId)
        // Falls back to the JVM's http.agent property if the WebView default cannot be read.
        val defaultUserAgent: String = try {
            WebSettings.getDefaultUserAgent(this)
        } catch (e: Exception) {
            System.getProperty("http.agent")
        }
        // Escape characters outside the printable ASCII range
        val agentBuilder = StringBuilder()
        for (ch in defaultUserAgent) {
            if (ch > '\u001f' && ch < '\u007f') {
                agentBuilder.append(ch)
            } else {
                agentBuilder.append(String.format("\\u%04x", ch.code))
            }
        }
        // Removes the "; wv" marker, then appends brand, shell version and device id, e.g.
        // "...Safari/537.36/<brand> AppShellVer:1.2 UUID/<id>".
        val userAgent = agentBuilder.toString().replace("; wv", "; xx-xx")
        UrlCleaner.userAgent = "$userAgent/${Build.BRAND} AppShellVer:$version UUID/$deviceId"
        ToastUtils.init(this)
        ToastUtils.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, resources.getDimensionPixelSize(R.dimen.s_50))
        ToastUtils.setView(R.layout.custom_toast)
        // With appName "shop" the four keys are "cache_shop_domainRoute",
        // "access_shop_domainRoute", "cache_shop_lastUrl" and "access_shop_lastUrl".
        cacheKey = joinWithUnderscore(
            "cache",
            appName!!, "domainRoute"
        )
        accessKey = joinWithUnderscore(
            "access",
            appName!!, "domainRoute"
        )
        cacheLastUrlKey = joinWithUnderscore(
            "cache",
            appName!!, "lastUrl"
        )
        accessLastUrlKey = joinWithUnderscore(
            "access",
            appName!!, "lastUrl"
        )
        val preVersion = preferences!!.getString("VERSION", "")!!
        // On first run (no stored VERSION) or when the manifest version differs, the saved route
        // list becomes "[]" and the last URL is blanked with access time -1. The new version is
        // stored afterwards, so this reset happens once per version.
        if (Texts.isBlank(preVersion) || version != preVersion) {
            saveList(emptyList())
            saveLastUrl("", false)
        }
        preferences!!.edit().putString("VERSION", version).apply()

        val cacheExtensionConfig = CacheExtensionConfig()
        // Adds json to the cached extensions and removes html, htm and swf.
        cacheExtensionConfig.addExtension("json")
            .removeExtension("html")
            .removeExtension("htm")
            .removeExtension("swf")

        // 100 * 1024 * 1024 = 104,857,600 bytes of cache. FORCE is the cache type passed in.
        val builder = WebViewCacheInterceptor.Builder(this)
            .setCachePath(File(cacheDir, "web_view_cache"))
            .setCacheSize(100 * 1024 * 1024L)
            .setConnectTimeoutSecond(15)
            .setReadTimeoutSecond(15)
            .setCacheExtensionConfig(cacheExtensionConfig)
            .setCacheType(CacheType.FORCE)
            .setDebug(true)
        WebViewCacheInterceptorInst.getInstance().init(builder)


        if (appsFlyerKey != "0") {
            //初始化
            AppsFlyerLib.getInstance().init(appsFlyerKey.trim(), null, this)
            AppsFlyerLib.getInstance().start(this)
        }
        // Any exception during Adjust setup is swallowed. The lifecycle callbacks are registered
        // only if everything before them succeeded.
        if (adjustAppToken != "0") {
            try {
                val appToken: String = adjustAppToken.trim()
                val environment: String = AdjustConfig.ENVIRONMENT_PRODUCTION
                val config = AdjustConfig(this, appToken, environment)
                config.setLogLevel(LogLevel.WARN)
                config.setOnAttributionChangedListener(AdjustListener(this))
                config.setOnSessionTrackingSucceededListener(AdjustListener(this))
                Adjust.onCreate(config)
                registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
            } catch (ex: Exception) {
            }
        }
        // Unlike the two keys above, a blank key is also skipped here.
        if (!openInstallKey.isBlank() && openInstallKey != "0") {
            Logger.w("OpenInstall.preInit: {}", openInstallKey)
            //初始化SDK
            OpenInstall.preInit(applicationContext)
        }
        val model = Build.MODEL
        if (!TextUtils.isEmpty(model)) {
            if (model.contains("OPPO")) {
                // Stop the finalizer watchdog daemon on OPPO devices
                try {
                    // Uses reflection to call stop, declared on the superclass, on the INSTANCE of
                    // an internal runtime class. It runs only when the model name contains the
                    // checked text. Any failure, including the class not existing, is printed and
                    // ignored.
                    val clazz = Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                    val method = clazz.superclass!!.getDeclaredMethod("stop")
                    method.isAccessible = true
                    val field = clazz.getDeclaredField("INSTANCE")
                    field.isAccessible = true
                    method.invoke(field[null])
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * With isSave the current time goes under accessLastUrlKey. A blank url then overwrites it
     * with -1, so a blank url always ends with -1 even when isSave is true. The url itself is
     * always stored under cacheLastUrlKey, each in a separate apply.
     */
    fun saveLastUrl(url: String?, isSave: Boolean) {
        if (isSave) {
            preferences!!.edit()
                .putLong(accessLastUrlKey, Date().time)
                .apply()
        }
        if (Texts.isBlank(url)) {
            preferences!!.edit()
                .putLong(accessLastUrlKey, -1)
                .apply()
        }
        preferences!!.edit().putString(cacheLastUrlKey, url).apply()
    }

    /**
     * Stores the list as JSON under cacheKey: null becomes "null", emptyList() becomes "[]",
     * listOf("a","b") becomes ["a","b"]. accessKey is then stamped with the current time in a
     * separate edit. Writer IOExceptions are rethrown as JsonIOException.
     */
    fun saveList(list: List<String>?) {
        val editor = preferences!!.edit()
        val gson = Gson()
        val data: String = if (list == null) {
            val stringWriter = StringWriter()
            try {
                val jsonWriter = gson.newJsonWriter(stringWriter)
                gson.toJson(JsonNull.INSTANCE, jsonWriter)
            } catch (e: IOException) {
                throw JsonIOException(e)
            }
            stringWriter.toString()
        } else {
            // The runtime class of the list is passed as the type, so Gson serializes it by its
            // concrete class rather than a declared generic type.
            val clazz: Class<*> = list.javaClass
            val stringWriter = StringWriter()
            try {
                val jsonWriter = gson.newJsonWriter(stringWriter)
                gson.toJson(list, clazz, jsonWriter)
            } catch (e: IOException) {
                throw JsonIOException(e)
            }
            stringWriter.toString()
        }
        editor.putString(cacheKey, data).apply()
        preferences!!.edit().putLong(accessKey, Date().time).apply()
    }

    companion object {
        @JvmStatic
        var version: String? = null
        lateinit var instance: AppTestApp
        var cacheKey: String? = null
        var accessKey: String? = null
        var cacheLastUrlKey: String? = null
        var accessLastUrlKey: String? = null
        var backupDomain: String? = null
        var singleLine: Boolean = false
        var merchant_url: String? = null
        var affiliateCode: String? = null
        var appsFlyerKey: String = "0"
        var adjustAppToken: String = "0"
        var updateUrl: String? = null
        var merchant: String? = null
        @JvmStatic
        var openInstallKey: String = "0"
        var appName: String? = null
        var device: Int = 1
        var agentName: String? = null
        /**
         * Holds URLs as returned by UrlCleaner.getCleanURL, so URLs that clean to the same string
         * are stored once. The HashSet has no synchronization.
         */
        val cleanUrls = HashSet<String>()

        fun addCleanUrl(url: String) {
            cleanUrls.add(UrlCleaner.getCleanURL(url, true))
        }

        @JvmStatic
        fun joinWithUnderscore(vararg strings: String): String {
            val builder = StringBuilder()
            for (i in strings.indices) {
                builder.append(strings[i])
                if (i != strings.size - 1) {
                    builder.append("_")
                }
            }
            return builder.toString()
        }

        /**
         * Checks the WebView lock file under the app data directory for the given suffix; does
         * nothing if the file does not exist.
         */
        fun resetWebViewLock(context: Context, suffix: String) {
            val lockFilePath = context.dataDir.absolutePath +
                    "/app_webview" + suffix + "/webview_data.lock"
            val lockFile = File(lockFilePath)
            if (lockFile.exists()) {
                // 测试文件是否能够支持多进程
                try {
                    // tryLock throws when the lock file cannot be locked from this process. The
                    // file is then deleted and recreated empty, so the WebView in this process can
                    // take the lock. The file is closed on both paths.
                    RandomAccessFile(lockFile, "rw").use { file ->
                        val fileLock: FileLock = file.channel.tryLock()
                        fileLock.close()
                    }
                } catch (e: Exception) {
                    // The file is recreated only if the delete succeeded. A failure to create it
                    // is printed and not rethrown.
                    if (lockFile.exists() && lockFile.delete()) {
                        try {
                            if (!lockFile.exists()) {
                                lockFile.createNewFile()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
