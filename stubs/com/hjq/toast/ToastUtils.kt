// Stand-in for the ToastUtils toast library, which no registry serves: the calls that the app makes,
// done with Android's own classes. It keeps the application, the gravity and offsets, and the view.
package com.hjq.toast

import android.app.Application
import android.view.LayoutInflater
import android.view.View

object ToastUtils {
    var application: Application? = null
        private set
    var gravity = 0
        private set
    var xOffset = 0
        private set
    var yOffset = 0
        private set
    var view: View? = null
        private set

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        this.gravity = gravity
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    @JvmStatic
    fun setView(layoutId: Int) {
        view = LayoutInflater.from(application).inflate(layoutId, null)
    }
}
