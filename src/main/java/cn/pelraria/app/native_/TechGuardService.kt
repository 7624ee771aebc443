/*
 * Keeps a foreground service alive that polls the dispatch endpoint about once a minute and raises
 * a high-priority alert for each newly seen in-progress order. onStartCommand stores the token and
 * API base from the intent extras, shows the guard notification and restarts the tick loop on the
 * main looper. Each tick starts a daemon thread that fetches the list, counts the orders in an
 * in-progress status into the guard text and diffs their ids against seen. The first successful
 * poll only fills seen, so orders that already exist never alert.
 */
package cn.pelraria.app.native_

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * 接单守护前台服务：退到后台/被压后仍定时查派单，有新单 → 高优通知内弹 +
 * 前台通知改"待处理 N 单"。
 */
class TechGuardService : Service() {

    /**
     * Bound to the main looper, so tick and its rescheduling run on the main thread while each
     * HTTP call runs on its own thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds every order id that has already been counted as new; it never shrinks, so an id alerts
     * at most once while this instance lives.
     */
    private val seen = mutableSetOf<String>()
    private var primed = false
    private var token = ""
    private var apiBase = ""

    override fun onCreate() {
        super.onCreate()
        // The guard channel is low importance so the ongoing notification stays quiet, while
        // alerts go through a separate high-importance channel.
        NativeBridge.ensureChannel(this, NativeBridge.CHANNEL_GUARD, "接单守护", NotificationManager.IMPORTANCE_LOW)
        NativeBridge.ensureChannel(this, NativeBridge.CHANNEL_ALERT, "派单提醒", NotificationManager.IMPORTANCE_HIGH)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Blank or missing extras keep the previous values, so a restart without extras still
        // polls with the old credentials.
        intent?.getStringExtra(EXTRA_TOKEN)?.let { if (it.isNotBlank()) token = it }
        intent?.getStringExtra(EXTRA_API)?.let { if (it.isNotBlank()) apiBase = it }
        startInForeground(0)
        // Removing before posting keeps a single tick chain even when onStartCommand runs many
        // times.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // If the system recreates the service with a null intent, the new instance has empty token
        // and apiBase, so pollAsync returns at once until a start with extras arrives.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val tick = object : Runnable {
        override fun run() {
            pollAsync()
            // The next tick is scheduled without waiting for the poll thread, so ticks stay about
            // 60 seconds apart even when a request hangs up to its 8-second timeouts.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    /** GET /dispatch/my：统计进行中的派单（派发/前往/到店/服务中），有新单则提醒 */
    private fun pollAsync() {
        if (token.isBlank() || apiBase.isBlank()) return
        // One poll at a time: a second start while one is waiting must not share seen and primed.
        thread(start = true, isDaemon = true) { synchronized(seen) {
            runCatching {
                val c = URL("$apiBase/dispatch/my").openConnection() as HttpURLConnection
                c.requestMethod = "GET"
                c.connectTimeout = 8000
                c.readTimeout = 8000
                c.setRequestProperty("Accept", "application/json")
                c.setRequestProperty("Authorization", "Bearer $token")
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                c.disconnect()
                // A non-2xx reply ends this poll before seen, primed or the notification change;
                // the body is still read first so the connection is drained.
                if (code !in 200..299) return@thread
                // A body that is not a JSON array throws here, and runCatching swallows it,
                // leaving all state as it was for this tick.
                val arr = JSONArray(body)
                val fresh = mutableListOf<Pair<String, String>>()
                var todo = 0
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    val status = o.optString("status")
                    if (status !in TODO) continue
                    todo++
                    if (id.isNotEmpty() && seen.add(id)) {
                        val svc = o.optString("serviceName").ifBlank { "上门服务" }
                        val time = o.optString("scheduledAt").ifBlank { o.optString("expectTime") }
                        fresh.add(id to ("$svc · ${shortTime(time)}"))
                    }
                }
                pending = todo
                if (!primed) {
                    primed = true // 首拍只建基线，已有待处理单不打搅
                } else if (fresh.isNotEmpty()) {
                    // With two new orders the title reads "你有 2 张新派单" and the body joins both
                    // summaries with "；"; with one, the title carries its summary.
                    val title = if (fresh.size == 1) "新派单：${fresh.first().second}" else "你有 ${fresh.size} 张新派单"
                    val alertBody = if (fresh.size == 1) "点击查看并接单（报价窗口 3 分钟内）" else fresh.joinToString("；") { it.second }
                    notifyAlert(title, alertBody)
                }
                // Runs even when nothing is new, so the count in the ongoing notification follows
                // every successful poll.
                startInForeground(todo)
            }
        } }
    }

    private var pending = 0

    /** 时间戳够长时截成 "MM-dd HH:mm"，否则原样返回 */
    private fun shortTime(raw: String): String =
        if (raw.length >= 16) raw.substring(5, 16).replace('T', ' ') else raw

    private fun startInForeground(todo: Int) {
        val text = if (todo > 0) "待处理 $todo 单 · 正在守护派单" else "正在守护派单（有单会提醒你）"
        val n: Notification = NotificationCompat.Builder(this, NativeBridge.CHANNEL_GUARD)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("示例之家技师 · 接单守护")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From API 34 a foreground service type must be passed, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(GUARD_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(GUARD_ID, n)
        }
    }

    private fun notifyAlert(title: String, body: String) {
        runCatching {
            val n = NotificationCompat.Builder(this, NativeBridge.CHANNEL_ALERT)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .build()
            // A fixed id means a later alert replaces an earlier one that is still shown.
            NotificationManagerCompat.from(this).notify(ALERT_ID, n)
        }
    }

    companion object {
        private const val GUARD_ID = 1001
        private const val ALERT_ID = 1002
        private const val INTERVAL_MS = 60_000L
        private val TODO = setOf("ASSIGNED", "EN_ROUTE", "ARRIVED", "SERVING")
        const val EXTRA_TOKEN = "token"
        const val EXTRA_API = "apiBase"
    }
}
