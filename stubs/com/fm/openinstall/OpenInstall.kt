// Stand-in for OpenInstall, a deep-link attribution SDK that no registry serves: preInit only, which
// keeps the app's key from the manifest as the pre-initialised key.
package com.fm.openinstall

import android.content.Context
import android.content.pm.PackageManager

object OpenInstall {
    var appKey: String? = null
        private set

    @JvmStatic
    fun preInit(context: Context) {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        appKey = info.metaData?.getString("com.openinstall.APP_KEY")
    }
}
