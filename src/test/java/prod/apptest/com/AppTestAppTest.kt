/*
 * Robolectric tests of AppTestApp's start-up. Each test checks what onCreate or attachBaseContext
 * left in static fields, shared preferences, files, SDK objects and the log. restart edits the
 * manifest meta-data that the package manager serves and runs onCreate again, so a test can see
 * how values such as affiliateCode or the SDK keys change the start. The android_id is set once
 * before the class runs. DeviceIds.deviceId is a static field that outlives each onCreate, so
 * tests that need a freshly derived id null it first.
 */
package prod.apptest.com

import adjust.AdjustLifecycleCallbacks
import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.TextView
import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils
import device.DeviceIds
import globals.AppGlobals
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebSettings
import prod.apptest.com.webview.WebViewCacheInterceptorInst
import web.UrlCleaner

@RunWith(RobolectricTestRunner::class)
class AppTestAppTest {
    /**
     * This is read on each access, and the cast fails unless the test application is an
     * AppTestApp.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AppTestApp
    private val prefs get() = app.getSharedPreferences("AppTest", 0)

    /** Runs onCreate again with the manifest's meta-data changed by [values]. */
    private fun restart(vararg values: Pair<String, String>) {
        // This is the package info that the shadow package manager hands out, so the next onCreate
        // sees the edited meta-data.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        // Copies the existing meta-data before adding to it, so keys not named here keep their
        // manifest values. Every value is put as a string.
        info.metaData = Bundle(info.metaData).apply { for ((key, value) in values) putString(key, value) }
        app.onCreate()
    }

    @Test
    fun startReadsBuildArgs() {
        // Each value is what the first onCreate wrote into AppTestApp's static fields.
        assertEquals("apptest", AppTestApp.merchant)
        assertEquals("apptest", AppTestApp.appName)
        assertEquals("https://apptest.www.update-server.example/api/app/latest?os=android", AppTestApp.updateUrl)
        assertEquals("1.0.0", AppTestApp.version)
        assertEquals(1, AppTestApp.device)
        assertTrue(AppTestApp.singleLine)
        assertEquals("ab_1", AppTestApp.affiliateCode)
        // This checks the same object, not an equal copy: the global config is the app's own
        // settings instance.
        assertSame(app.settings, AppGlobals.appConfig)
        assertTrue(ShadowLog.getLogsForTag("Shell_log").any { it.msg == "merchantValue=apptest" })
        // An affiliateCode of "0" is expected to become the empty string, not "0".
        restart("affiliateCode" to "0")
        assertEquals("", AppTestApp.affiliateCode)
    }

    @Test
    fun otherProcessRecreatesLockedWebViewLock() {
        // Makes this pid report the name prod.apptest.com:web. The lock checked below sits in the
        // WebView directory that carries that name.
        val info = ActivityManager.RunningAppProcessInfo().apply {
            pid = android.os.Process.myPid()
            processName = "prod.apptest.com:web"
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
        val lock = File(app.dataDir, "app_webview_prod.apptest.com:web/webview_data.lock")
        lock.parentFile!!.mkdirs()
        lock.writeText("held")
        // With no one holding the lock, attachBaseContext must leave the file's content alone.
        AppTestApp().attachBaseContext(app)
        assertEquals("held", lock.readText())
        // Each /proc/self/fd entry links to a file this process has open, and entries that can't
        // be resolved are skipped. The lock must not be among them, which shows the start closed
        // what it opened.
        val openFiles = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalFile }.getOrNull() }
        assertFalse(lock.canonicalFile in openFiles)
        // While this test holds the lock, a new start is expected to replace the file. use closes
        // the channel afterwards, which releases the lock.
        RandomAccessFile(lock, "rw").channel.use {
            it.lock()
            AppTestApp().attachBaseContext(app)
        }
        // The file is recreated, not deleted: it exists and is empty.
        assertTrue(lock.exists())
        assertEquals(0L, lock.length())
    }

    @Test
    fun deviceIdIsStoredElseDerivedFromAndroidId() {
        val stats = app.getSharedPreferences("device_stats.xml", 0)
        Settings.Secure.putString(app.contentResolver, "android_id", ANDROID_ID)
        DeviceIds.deviceId = null
        app.onCreate()
        // With no stored id, the expected id is the name-based UUID of the android_id bytes, and
        // it is also written to device_stats.xml under device_id.
        val derived = UUID.nameUUIDFromBytes(ANDROID_ID.toByteArray())
        assertEquals(derived, DeviceIds.deviceId)
        assertEquals(derived.toString(), stats.getString("device_id", null))

        // A stored id wins over the android_id.
        val stored = UUID.randomUUID()
        stats.edit().putString("device_id", stored.toString()).commit()
        DeviceIds.deviceId = null
        app.onCreate()
        assertEquals(stored, DeviceIds.deviceId)

        stats.edit().clear().commit()
        // For this android_id value, the id must not be derived from it, yet whatever id is chosen
        // is still stored.
        Settings.Secure.putString(app.contentResolver, "android_id", "9774d56d682e549c")
        DeviceIds.deviceId = null
        app.onCreate()
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".toByteArray()), DeviceIds.deviceId)
        assertEquals(DeviceIds.deviceId.toString(), stats.getString("device_id", null))
    }

    @Test
    fun userAgentCarriesBrandVersionAndDeviceId() {
        // The default agent here holds "wv" and a non-ASCII é.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) \u00e9")
        app.onCreate()
        assertEquals(
            "Mozilla/5.0 (Linux; Android 15; xx-xx) \\u00e9/${Build.BRAND} AppShellVer:1.0.0 UUID/${DeviceIds.deviceId}",
            UrlCleaner.userAgent
        )
    }

    @Test
    fun toastStyle() {
        // Toasts go bottom-centre, lifted by the pixel size of R.dimen.s_50, and are shown in a
        // TextView layout.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, ToastUtils.gravity)
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.s_50), ToastUtils.yOffset)
        assertTrue(ToastUtils.view is TextView)
    }

    @Test
    fun routeCacheResetsOnlyOnNewVersion() {
        // Saving a list and starting again with the same version keeps the list.
        app.saveList(listOf("https://a.example.com"))
        app.onCreate()
        assertEquals("[\"https://a.example.com\"]", prefs.getString("cache_apptest_domainRoute", null))

        // An older stored VERSION makes the next start reset the route list to "[]", the last-url
        // time to -1 and the last url to "". It then stores the current version.
        prefs.edit().putString("VERSION", "0.9.0").commit()
        app.saveLastUrl("https://a.example.com/home", false)
        app.onCreate()
        assertEquals("[]", prefs.getString("cache_apptest_domainRoute", null))
        assertEquals(-1L, prefs.getLong("access_apptest_lastUrl", 0))
        assertEquals("", prefs.getString("cache_apptest_lastUrl", null))
        assertEquals("1.0.0", prefs.getString("VERSION", null))
    }

    @Test
    fun saveListAndLastUrl() {
        prefs.edit().clear().commit()
        app.saveList(listOf("https://a.example.com", "https://b.example.com"))
        // The routes are stored as a JSON array, with a positive access time stored beside them.
        assertEquals("[\"https://a.example.com\",\"https://b.example.com\"]", prefs.getString("cache_apptest_domainRoute", null))
        assertTrue(prefs.getLong("access_apptest_domainRoute", 0) > 0)
        // A null list is stored as the text "null"; it is not removed.
        app.saveList(null)
        assertEquals("null", prefs.getString("cache_apptest_domainRoute", null))

        app.saveLastUrl("https://a.example.com/home", true)
        assertEquals("https://a.example.com/home", prefs.getString("cache_apptest_lastUrl", null))
        assertTrue(prefs.getLong("access_apptest_lastUrl", 0) > 0)
        // A blank address sets the access time to -1.
        app.saveLastUrl(" ", true)
        assertEquals(-1L, prefs.getLong("access_apptest_lastUrl", 0))
    }

    @Test
    fun cleanUrlsCollapseVariantsOfOneAddress() {
        // cleanUrls is a static set, so it is emptied first to keep entries from other tests out.
        AppTestApp.cleanUrls.clear()
        AppTestApp.addCleanUrl("HTTPS://Example.com/a/?x=1#top")
        AppTestApp.addCleanUrl(" https://example.com/a")
        assertEquals(setOf("https://example.com/a"), AppTestApp.cleanUrls)
        AppTestApp.addCleanUrl("https://example.com/b")
        assertEquals(2, AppTestApp.cleanUrls.size)
        assertEquals("https://example.com/a?x=1", UrlCleaner.getCleanURL("HTTPS://Example.com/a/?x=1#top", false))
    }

    @Test
    fun webCacheIsSetUp() {
        val interceptor = WebViewCacheInterceptorInst.getInstance().interceptor!!
        // The app keeps the builder's default directory and size, but the test expects 15 s
        // timeouts, json added to the served extensions and html removed.
        assertEquals(File(app.cacheDir, "web_view_cache"), interceptor.client.cache!!.directory)
        assertEquals(100 * 1024 * 1024L, interceptor.client.cache!!.maxSize())
        assertEquals(15_000, interceptor.client.connectTimeoutMillis)
        assertEquals(15_000, interceptor.client.readTimeoutMillis)
        assertTrue("json" in interceptor.extensionConfig.extensions)
        assertFalse("html" in interceptor.extensionConfig.extensions)
    }

    @Test
    fun attributionSdksStartOnlyWithKeys() {
        // An AF_INSTALLATION entry in appsflyer-data shows that the SDK keyed by APPSFLYER_KEY has
        // started.
        val appsFlyerData = app.getSharedPreferences("appsflyer-data", 0)
        assertFalse(appsFlyerData.contains("AF_INSTALLATION"))
        assertEquals(0, adjustCallbacks())
        assertNull(OpenInstall.appKey)
        // The keys arrive as meta-data. The APPSFLYER_KEY value has spaces around it, and that SDK
        // is still expected to start.
        restart("APPSFLYER_KEY" to " af-key ", "ADJUST_APP_TOKEN" to "adjusttoken1", "com.openinstall.APP_KEY" to "oi-key")
        assertTrue(appsFlyerData.contains("AF_INSTALLATION"))
        // The first start registered no Adjust callback, so this count of one comes from the
        // second start alone.
        assertEquals(1, adjustCallbacks())
        assertEquals("oi-key", OpenInstall.appKey)
    }

    /**
     * Reads Application's private callback list by reflection and counts its
     * AdjustLifecycleCallbacks entries.
     */
    private fun adjustCallbacks() = (Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
        .apply { isAccessible = true }.get(app) as List<*>).count { it is AdjustLifecycleCallbacks }

    @Test
    fun oppoStartRunsToTheEnd() {
        // With this device model set, onCreate must finish without throwing; the test makes no
        // assertion.
        ShadowBuild.setModel("OPPO A5")
        app.onCreate()
    }

    companion object {
        /**
         * A fixed android_id, so the derived device id can be predicted.
         */
        const val ANDROID_ID = "5f2c1a9e7b3d4c60"

        @BeforeClass
        @JvmStatic
        fun setAndroidId() {
            // Runs once before the class's tests, so the id is in place before any start reads it.
            Settings.Secure.putString(null, "android_id", ANDROID_ID)
        }
    }
}
