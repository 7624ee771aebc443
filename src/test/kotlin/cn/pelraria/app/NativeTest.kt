/*
 * Robolectric tests for the native shell, covering NativeBridge calls made straight against a
 * MainActivity and TechGuardService polling the server inherited from AppHost. The bridge tests
 * record every string the bridge hands to its JS callback in js. They drive the main looper by
 * hand, so toasts, chooser intents and location timeouts show up only after looper.idle or
 * idleFor. The guard tests log in over real HTTP with post to get a technician token and start the
 * service with it and server.url. Each tick advances the looper 60 s and then waits in real time,
 * because the server answers on its own threads.
 */
package cn.pelraria.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import cn.pelraria.app.native_.NativeBridge
import cn.pelraria.app.native_.TechGuardService
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeTest : AppHost() {
    /**
     * Every callback string in arrival order. Tests compare whole lists, so a missing or
     * duplicated reply fails.
     */
    private val js = mutableListOf<String>()
    private val looper get() = shadowOf(getMainLooper())
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Keeps only notifications on the yjj_alert channel, so notifications on any other channel
     * never count as alerts.
     */
    private val alerts get() = shadowOf(nm).allNotifications.filter { it.channelId == "yjj_alert" }

    private fun activity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The default argument builds a fresh activity on each call. Pass one in when the test must
     * also reach that activity's LocationManager.
     */
    private fun bridge(a: MainActivity = activity()) = NativeBridge(a) { js += it }
    private fun text(n: Notification?, key: String = Notification.EXTRA_TEXT) = n?.extras?.getCharSequence(key)?.toString()
    /**
     * time is set ageMs before now, so ageMs decides how the bridge treats the fix: the tests use
     * 60 s as fresh and 10 minutes as old.
     */
    private fun loc(lat: Double, ageMs: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 121.5; accuracy = 5f; time = System.currentTimeMillis() - ageMs
    }
    /**
     * Exact script the bridge must emit for a fix. The leading && makes the page skip the call
     * when no handler is installed.
     */
    private fun answer(lat: Double) =
        """window.__yjjNativeLoc && window.__yjjNativeLoc({"latitude":$lat,"longitude":121.5,"accuracy":5.0,"source":"native"})"""

    /**
     * Polls in real time, not looper time: up to 8 s (8_000_000_000 ns), checking every 20 ms,
     * then fails with what in the message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.nanoTime() + 8_000_000_000
        while (!cond()) { check(System.nanoTime() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    /**
     * Blocking POST of a flat JSON object. Reading inputStream throws for an error status, so this
     * only suits calls that are expected to succeed.
     */
    private fun post(path: String, body: Map<String, String>, token: String? = null): JSONObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    /**
     * Two steps: unified-login returns a token for the account, then select-identity, sent with
     * that token as Bearer, exchanges it for one scoped to TECHNICIAN at org s1 on the tech
     * client.
     */
    private fun techToken(): String {
        val t = post("/auth/unified-login", mapOf("identifier" to "13800000002", "password" to "123456", "tenantId" to "pelraria"))
        return post("/auth/select-identity", mapOf("activeRole" to "TECHNICIAN", "activeOrgId" to "s1", "client" to "tech",
            "tenantId" to "pelraria"), t.getString("access_token")).getString("access_token")
    }

    private fun guardIntent(token: String) = Intent(app, TechGuardService::class.java)
        .putExtra(TechGuardService.EXTRA_TOKEN, token).putExtra(TechGuardService.EXTRA_API, server.url)

    /** Starts the service as Android would and waits for its first poll (李四 has d1 ASSIGNED + d2 EN_ROUTE). */
    private fun guard(): ServiceController<TechGuardService> {
        // create() followed by startCommand(0, 1) mirrors a system start, with startId 1 as the
        // first start.
        val c = Robolectric.buildService(TechGuardService::class.java, guardIntent(techToken())).create().startCommand(0, 1)
        // Runs whatever the service queued on the main looper before the real-time wait begins.
        looper.idle()
        // Waiting on the foreground text, rather than on the request log, proves the poll's
        // response has been handled.
        waitFor("baseline") { fg(c.get()) == "待处理 2 单 · 正在守护派单" }
        return c
    }

    private fun fg(s: TechGuardService) = text(shadowOf(s).lastForegroundNotification)

    /** One 60 s tick; waits until its poll has succeeded (a fresh foreground notification). */
    private fun tick(s: TechGuardService) {
        val before = shadowOf(s).lastForegroundNotification
        looper.idleFor(Duration.ofSeconds(60))
        // Identity comparison (!==) catches a new foreground notification even when its text
        // repeats the previous one.
        waitFor("poll") { shadowOf(s).lastForegroundNotification !== before }
    }

    /**
     * Locks server.db because the server reads it on other threads. u2 is the user whose removal
     * in refusedPollKeepsTheCount makes polls fail.
     */
    private fun order(id: String, status: String, svc: String, at: String) = synchronized(server.db) {
        server.db.getJSONArray("dispatch").put(JSONObject(mapOf("id" to id, "storeId" to "s1", "technicianId" to "u2",
            "status" to status, "serviceName" to svc, "scheduledAt" to at)))
    }

    // ── N1 ──

    @Test fun n1BridgeServesThePage() {
        val b = bridge()
        assertEquals("tech-shell-1.0", b.version())
        b.toast("已接单"); looper.idle()
        assertEquals("已接单", ShadowToast.getTextOfLatestToast())
        b.share("康悦坊 派单 d1"); looper.idle()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("康悦坊 派单 d1", send.getStringExtra(Intent.EXTRA_TEXT))
        // The token arrives padded with spaces, and the started intent must carry it trimmed.
        b.startGuard(" tok ", server.url)
        val started = shadowOf(app).nextStartedService
        assertEquals(TechGuardService::class.java.name, started.component!!.className)
        assertEquals("tok", started.getStringExtra("token"))
        assertEquals(server.url, started.getStringExtra("apiBase"))
        b.stopGuard()
        assertEquals(TechGuardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun blankArgumentsDoNothing() {
        val b = bridge()
        b.toast("  "); b.share(""); looper.idle()
        // A blank apiBase and a null token each block the start on their own.
        b.startGuard("tok", " "); b.startGuard(null, server.url)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun shareWithNothingToShareToasts() {
        // checkActivities(true) makes starting an unresolvable intent fail, so the chooser cannot
        // open and the bridge must fall back to a toast.
        shadowOf(app).checkActivities(true)
        bridge().share("康悦坊"); looper.idle()
        assertEquals("当前系统没有可分享的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test fun notifyNeedsPermissionAndUsesAlertChannel() {
        val b = bridge()
        b.notify("新派单", "d1")
        // Without POST_NOTIFICATIONS the call posts nothing instead of throwing.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        b.notify("新派单", "d1")
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("yjj_alert", n.channelId)
        assertEquals("派单提醒", nm.getNotificationChannel("yjj_alert").name)
        assertEquals("新派单", text(n, Notification.EXTRA_TITLE)); assertEquals("d1", text(n))
    }

    @Test fun getLocationNeedsPermissionThenAnswersAFreshFixAtOnce() {
        val a = activity(); val b = bridge(a)
        b.getLocation()
        // Without location permission the bridge answers at once with an error object rather than
        // a fix.
        assertEquals(listOf("""window.__yjjNativeLoc && window.__yjjNativeLoc({"error":"PERMISSION"})"""), js)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A 60 s old fix counts as fresh. The answer arrives synchronously, without idling the
        // looper.
        shadowOf(a.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(31.2, 60_000))
        js.clear(); b.getLocation()
        assertEquals(listOf(answer(31.2)), js)
    }

    @Test fun oldFixWaitsForUpdateOrFallsBackAfterTimeout() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val a = activity(); val b = bridge(a)
        val lm = shadowOf(a.getSystemService(LocationManager::class.java))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc(31.0, 10 * 60_000))
        // Idling 5.9 s and then 0.2 s brackets a 6 s timeout: nothing is sent just before it, and
        // the stale fix is sent right after.
        b.getLocation(); looper.idleFor(Duration.ofMillis(5_900))
        assertTrue(js.isEmpty())
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf(answer(31.0)), js) // no fix in 6 s: the old one
        js.clear(); b.getLocation(); looper.idle()
        // The live update arrives well inside the timeout. Idling 7 s checks that the expired
        // timer does not send a second answer.
        lm.simulateLocation(loc(31.3, 0)); looper.idleFor(Duration.ofSeconds(7))
        assertEquals(listOf(answer(31.3)), js) // the new fix, once
    }

    // ── N2 ──

    @Test fun n2GuardAlertsOnceForANewOrder() {
        val s = guard().get()
        assertTrue(alerts.isEmpty()) // first poll: baseline only
        // Inserted after the baseline poll, so the next tick is the first poll to see it.
        order("d9", "ASSIGNED", "足疗 30 分钟", "2026-12-22T09:30:00+08:00")
        tick(s)
        val n = alerts.single()
        // With one new order, the title carries the service name and the scheduled time
        // reformatted as MM-dd HH:mm.
        assertEquals("新派单：足疗 30 分钟 · 12-22 09:30", text(n, Notification.EXTRA_TITLE))
        @Suppress("DEPRECATION") assertEquals(Notification.PRIORITY_HIGH, n.priority)
        // Both the per-notification priority and the channel importance are checked, since Android
        // 8 and later ranks by channel importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("yjj_alert").importance)
        assertEquals("待处理 3 单 · 正在守护派单", fg(s))
    }

    @Test fun severalNewOrdersCountOnlyListedStatuses() {
        val s = guard().get()
        // Of these four, only ASSIGNED and SERVING count: the pending count goes from 2 to 4, and
        // PENDING and DONE are left out.
        order("d9", "ASSIGNED", "足疗", "2026-12-22T09:30:00+08:00")
        order("d10", "SERVING", "推拿", "2026-12-23T10:00:00+08:00")
        order("d11", "PENDING", "刮痧", "今晚 20:00")
        order("d12", "DONE", "拔罐", "2026-12-01T10:00:00+08:00")
        tick(s)
        val n = alerts.single()
        // Two or more new orders collapse into one alert: a count in the title and, in the body,
        // each "name · time" joined by a full-width semicolon.
        assertEquals("你有 2 张新派单", text(n, Notification.EXTRA_TITLE))
        assertEquals("足疗 · 12-22 09:30；推拿 · 12-23 10:00", text(n))
        assertEquals("待处理 4 单 · 正在守护派单", fg(s))
        // A skipped order was not marked seen: it alerts once it enters a listed status (short stamp kept as is).
        synchronized(server.db) {
            val ds = server.db.getJSONArray("dispatch")
            (0 until ds.length()).map(ds::getJSONObject).single { it.getString("id") == "d11" }.put("status", "ARRIVED")
        }
        tick(s)
        // alerts.single() still holds, so the new alert replaces the earlier one instead of adding
        // a second.
        assertEquals("新派单：刮痧 · 今晚 20:00", text(alerts.single(), Notification.EXTRA_TITLE))
        assertEquals("待处理 5 单 · 正在守护派单", fg(s))
    }

    @Test fun refusedPollKeepsTheCount() {
        val s = guard().get()
        order("d9", "ASSIGNED", "足疗", "2026-12-22T09:30:00+08:00")
        synchronized(server.db) { // the account is gone: the server answers 401
            val users = server.db.getJSONArray("users")
            // Removing u2 makes the server refuse the token on the next poll.
            users.remove((0 until users.length()).first { users.getJSONObject(it).getString("id") == "u2" })
        }
        // Counts the polls made so far, so the wait below ends once the refused poll has reached
        // the server.
        val polls = server.requests.count { it.path == "/dispatch/my" }
        looper.idleFor(Duration.ofSeconds(60))
        waitFor("refused poll") { server.requests.count { it.path == "/dispatch/my" } > polls }
        // waitFor only proved that the request arrived. This sleep gives the service time to
        // handle the refusal before the asserts run.
        Thread.sleep(300)
        assertTrue(alerts.isEmpty())
        // A refused poll keeps the previous count rather than resetting it.
        assertEquals("待处理 2 单 · 正在守护派单", fg(s))
    }
}
