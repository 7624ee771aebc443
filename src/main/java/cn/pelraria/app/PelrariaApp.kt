package cn.pelraria.app

import android.app.Application

/**
 * 在 Application.onCreate 里安装 CrashGuard —— 它在 MainActivity 之前就跑了。
 */
class PelrariaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity starts, so MainActivity startup crashes are caught.
        CrashGuard.install(this)
    }
}
