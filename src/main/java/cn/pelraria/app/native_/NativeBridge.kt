/*
 * Gives a WebView page native Android abilities through @JavascriptInterface methods. Only
 * location sends a result back, as a JavaScript call made through the host's evalJs function.
 * Location checks permission, tries a recent cached fix, then subscribes to GPS and network
 * updates with a six second timeout. Notifications, the guard service, sharing and toasts wrap
 * their work in runCatching and report nothing to the page.
 */
package cn.pelraria.app.native_

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.pelraria.app.MainActivity

/**
 * JS 桥：供 WebView 页面调用的原生能力。
 */
class NativeBridge(
  private val activity: MainActivity,
  private val evalJs: (String) -> Unit,
) {
  companion object {
    const val CHANNEL_GUARD = "yjj_guard"
    const val CHANNEL_ALERT = "yjj_alert"

    /**
     * Returns early when a channel with this id exists, so a later call with another name or
     * importance leaves that channel unchanged.
     */
    fun ensureChannel(ctx: Context, id: String, name: String, importance: Int) {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.getNotificationChannel(id) != null) return
      nm.createNotificationChannel(NotificationChannel(id, name, importance))
    }
  }

  /** 版本/能力探测 */
  @JavascriptInterface
  fun version(): String = "tech-shell-1.0"

  /**
   * 取一次精确定位：结果通过 window.__yjjNativeLoc(json) 回调。
   * json 形如 {"latitude":..,"longitude":..,"accuracy":..} 或 {"error":"PERMISSION"}
   * 先用两分钟内的末次已知位置，拿不到再订阅更新；超时则回退到末次已知位置（可能为 null）。
   */
  @JavascriptInterface
  fun getLocation() {
    // Without fine location permission the page gets an error object and no request is made; no
    // permission prompt is started here.
    val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    if (!granted) {
      emitLocation("""{"error":"PERMISSION"}""")
      return
    }
    val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    if (lm == null) {
      emitLocation("""{"error":"NO_SERVICE"}""")
      return
    }
    // 先拿系统缓存的最近位置
    val cached = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
      .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
      .maxByOrNull { it.time }
    // The freshness window is 120000 ms: a fix 90 s old is emitted at once, while one 150 s old
    // falls through to a live request but stays the timeout fallback.
    if (cached != null && System.currentTimeMillis() - cached.time < 2 * 60 * 1000) {
      emitLocation(toJson(cached)); return
    }
    // 否则请求一次更新（6s 超时）
    val main = Handler(Looper.getMainLooper())
    // The listener and the timeout both deliver on the main looper, and this flag lets only the
    // first of them emit.
    var done = false
    fun finish(loc: Location?) {
      if (done) return
      done = true
      emitLocation(if (loc != null) toJson(loc) else "null")
    }
    val listener = object : LocationListener {
      // Updates are removed before posting so the other provider stops reporting after the first
      // fix.
      override fun onLocationChanged(loc: Location) { runCatching { lm.removeUpdates(this) }; main.post { finish(loc) } }
      @Deprecated("API 29")
      override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
      override fun onProviderEnabled(p: String) {}
      override fun onProviderDisabled(p: String) {}
    }
    // If neither provider is enabled, nothing is requested and only the timeout below answers.
    try {
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, Looper.getMainLooper())
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener, Looper.getMainLooper())
    } catch (e: SecurityException) {
      emitLocation("""{"error":"SECURITY"}"""); return
    }
    // After 6000 ms the cached fix, possibly stale, is emitted, or the literal null if there was
    // none; after a live fix this only removes the listener.
    main.postDelayed({ runCatching { lm.removeUpdates(listener) }; finish(cached) }, 6000)
  }

  /**
   * The json is spliced in unquoted, so it must be a valid JavaScript expression; the guard skips
   * the call when the page defines no callback.
   */
  private fun emitLocation(json: String) {
    evalJs("window.__yjjNativeLoc && window.__yjjNativeLoc($json)")
  }

  private fun toJson(loc: Location) =
    """{"latitude":${loc.latitude},"longitude":${loc.longitude},"accuracy":${loc.accuracy},"source":"native"}"""

  /** 弹系统通知（Android 13+ 需先有通知权限） */
  @JavascriptInterface
  fun notify(title: String?, body: String?) {
    // Below API 33 no runtime check is made; on 33 and above a missing permission silently drops
    // the notification.
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) return
    runCatching {
      ensureChannel(activity, CHANNEL_ALERT, "派单提醒", NotificationManager.IMPORTANCE_HIGH)
      val n = NotificationCompat.Builder(activity, CHANNEL_ALERT)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title ?: "康和堂技师")
        .setContentText(body ?: "")
        .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: ""))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build()
      // The id is the current time in milliseconds truncated to Int, so calls in different
      // milliseconds post separate notifications.
      NotificationManagerCompat.from(activity).notify(System.currentTimeMillis().toInt(), n)
    }
  }

  /**
   * 启动前台服务 TechGuardService，token 与 apiBase 作为 extra 传入；任一为空则忽略。
   */
  @JavascriptInterface
  fun startGuard(token: String?, apiBase: String?) {
    // Null and whitespace-only arguments both become empty, and then the service is not started.
    val t = token?.trim().orEmpty()
    val b = apiBase?.trim().orEmpty()
    if (t.isEmpty() || b.isEmpty()) return
    runCatching {
      val i = Intent(activity, TechGuardService::class.java).apply {
        putExtra(TechGuardService.EXTRA_TOKEN, t)
        putExtra(TechGuardService.EXTRA_API, b)
      }
      ContextCompat.startForegroundService(activity, i)
    }
  }

  /** 停止前台服务 TechGuardService。 */
  @JavascriptInterface
  fun stopGuard() {
    runCatching { activity.stopService(Intent(activity, TechGuardService::class.java)) }
  }

  /**
   * 调起系统分享面板，text 为要分享的文字。
   * 用 ACTION_SEND，由系统选择目标应用。
   */
  @JavascriptInterface
  fun share(text: String?) {
    val content = text?.trim().orEmpty()
    if (content.isEmpty()) return
    // Bridge calls arrive off the main thread, so the chooser is launched on the main looper; if
    // that throws, a toast is shown instead.
    Handler(Looper.getMainLooper()).post {
      runCatching {
        val i = Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, content)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(Intent.createChooser(i, "分享到"))
      }.onFailure {
        runCatching { Toast.makeText(activity, "当前系统没有可分享的应用", Toast.LENGTH_SHORT).show() }
      }
    }
  }

  /** 原生 Toast */
  @JavascriptInterface
  fun toast(msg: String?) {
    val m = msg?.trim().orEmpty()
    if (m.isEmpty()) return
    // Posted to the main looper because the bridge calls this method off the UI thread.
    Handler(Looper.getMainLooper()).post {
      runCatching { Toast.makeText(activity, m, Toast.LENGTH_SHORT).show() }
    }
  }
}
