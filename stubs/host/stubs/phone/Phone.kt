// A stand-in for the phone: a person drives the app through typed commands (one a line on stdin,
// typed or piped from a file). It starts the server stand-in on 127.0.0.1, points the app at it through
// the app's own setting, launches MainActivity (or MemberActivity with the argument `member`) in a
// headless Compose scene under Robolectric, and after every command tells what happened on the device
// (toasts, notifications, started activities, services, which it runs as Android would).
// Started by stubs/phone/start; an unknown command prints the list.
package stubs.phone

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import cn.pelraria.app.MainActivity
import cn.pelraria.app.MemberActivity
import cn.pelraria.app.data.Session
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.native_.NativeBridge
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.days
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import stubs.giveUiThreadALooper
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class Phone {
    companion object {
        /** The start: runs this class's one Robolectric test, which reads the commands. */
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("phone.start", args.firstOrNull() ?: "main")
            // runTest's default 1 min limit would fail a session that a person keeps open longer
            System.setProperty("kotlinx.coroutines.test.default_timeout", "3650d")
            val r = JUnitCore.runClasses(Phone::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }

        const val HELP = "命令: screen | tap <文字> | type <标签> <内容> | shot <文件.png> | wait [秒] | grant <权限> | " +
            "location <纬度> <经度> [几秒前] | crash [消息] | relaunch | bridge <方法> [参数…] | quit"
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var activity: ActivityController<out ComponentActivity>
    private var content by mutableStateOf<(@Composable () -> Unit)?>(null)
    private var generation by mutableStateOf(0)
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val notes = mutableMapOf<String, String>()
    private var toastsSeen = 0

    @Test fun run() = runDesktopComposeUiTest(width = 420, height = 860, testTimeout = 3650.days) {
        giveUiThreadALooper()
        server = ApiServer().start()
        Session(app).baseUrl = server.url
        val cls = if (System.getProperty("phone.start") == "member") MemberActivity::class.java else MainActivity::class.java
        setContent { key(generation) { content?.invoke() } }
        launch(cls)
        println("服务器（stand-in）：${server.url}    启动：${cls.simpleName}")
        println(HELP)
        settle(); printScreen(); report()
        val echo = System.console() == null
        val input = System.`in`.bufferedReader()
        while (true) {
            if (!echo) print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (echo) println("> $line")
            val cmd = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            if (cmd == "quit") break
            runCatching { command(cmd, rest) }.onFailure { println("失败：$it") }
            report()
        }
        services.values.forEach { it.destroy() }
        activity.pause().stop().destroy()
        shadowOf(getMainLooper()).idle()
        server.stop()
        println("再见")
    }

    private fun DesktopComposeUiTest.command(cmd: String, rest: String) {
        val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        when (cmd) {
            "screen" -> { settle(); printScreen() }
            "tap" -> {
                val key = rest.filterNot { it.isWhitespace() }
                val m = listOf(hasText(rest), hasText(rest, substring = true), SemanticsMatcher("≈ $rest") { n ->
                    key in n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }.filterNot(Char::isWhitespace)
                }).flatMap { listOf(it and hasClickAction(), it) }   // a button, card or tab before plain text of the same words
                    .firstOrNull { onAllNodes(it).fetchSemanticsNodes().isNotEmpty() } ?: return println("屏幕上没有「$rest」")
                onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                println("点了「$rest」")
                settle(); printScreen()
            }
            "type" -> {
                val label = words.firstOrNull() ?: return println("用法：type <标签> <内容>")
                val value = rest.substringAfter(label).trim()
                // the field whose label is the word, else starts with it (提现金额 ¥), else contains it
                val field = listOf<(String) -> Boolean>({ it == label }, { it.startsWith(label) }, { label in it }).map { p ->
                    SemanticsMatcher("label ≈ $label") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { p(it.text) } }
                }.map { onAllNodes(hasSetTextAction() and (it or hasAnyDescendant(it))) }
                    .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() } ?: return println("没有标签为「$label」的输入框")
                field.onFirst().performTextClearance()
                field.onFirst().performTextInput(value)
                settle()
                println("「$label」填入：$value")
            }
            "shot" -> {
                val f = File(words.firstOrNull() ?: "target/phone.png").absoluteFile.apply { parentFile?.mkdirs() }
                settle()
                ImageIO.write(captureToImage().toAwtImage(), "png", f)
                println("截图：$f")
            }
            "wait" -> {
                val ms = ((words.firstOrNull()?.toDoubleOrNull() ?: 2.0) * 1000).toLong()
                val end = System.currentTimeMillis() + ms
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(100)
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
                    waitForIdle()
                    report()
                }
                println("等了 ${ms / 1000.0} 秒")
            }
            "grant" -> {
                val p = words.firstOrNull() ?: return println("用法：grant <权限>")
                val full = if ('.' in p) p else "android.permission.$p"
                // The permission is granted at once with no dialog; on a device a runtime
                // permission is given only when the user answers the request the app makes.
                shadowOf(app).grantPermissions(full)
                println("已授权：$full")
            }
            "location" -> {
                val (lat, lng) = words.take(2).map { it.toDoubleOrNull() } + listOf(null, null)
                if (lat == null || lng == null) return println("用法：location <纬度> <经度> [几秒前]")
                val age = words.getOrNull(2)?.toLongOrNull() ?: 0L
                val lm = app.getSystemService(LocationManager::class.java)
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    // Accuracy is always 5 m, whereas a real GPS provider reports a different
                    // accuracy with each fix.
                    latitude = lat; longitude = lng; accuracy = 5f
                    time = System.currentTimeMillis() - age * 1000
                    // The fix's wall-clock time is moved back by the given seconds, but its
                    // elapsed-realtime stamp is always the current one. On a real Android device a
                    // fix made that many seconds ago also carries an elapsedRealtimeNanos from
                    // that earlier moment, so code that ages fixes by elapsed realtime sees every
                    // simulated fix here as fresh.
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                println("GPS 定位：$lat, $lng（${age} 秒前）")
            }
            "crash" -> {
                val e = RuntimeException(rest.ifEmpty { "phone crash" })
                // The exception is passed to the default handler without being thrown, so the JVM
                // and the scene keep running afterwards, whereas on Android an uncaught exception
                // ends the app's process.
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
                println("崩溃了：$e（relaunch 再打开）")
            }
            "relaunch" -> {
                activity.pause().stop().destroy()
                launch(activity.get().javaClass)
                println("重新打开 ${activity.get().javaClass.simpleName}")
                settle(); printScreen()
            }
            "bridge" -> bridge(words)
            else -> println(HELP)
        }
    }

    /** Starts the activity as the app starts, and shows its content in the one scene. */
    private fun DesktopComposeUiTest.launch(cls: Class<out ComponentActivity>) {
        activity = Robolectric.buildActivity(cls).setup()
        content = activity.get().composeContent!!
        generation++   // a fresh composition: nothing the previous activity remembered survives
        waitForIdle()
    }

    /** Calls the JS bridge of the running MainActivity as the technician web page would. */
    private fun bridge(w: List<String>) {
        val a = activity.get() as? MainActivity ?: return println("只有 MainActivity 有 JS 桥")
        val b = NativeBridge(a) { js -> println("JS <- $js") }
        fun arg(s: String?) = when (s) {
            "\$token" -> UnifiedSession(app).token
            "\$server" -> server.url
            else -> s
        }
        val rest = w.drop(2).joinToString(" ")
        when (w.firstOrNull()) {
            "version" -> println("返回：${b.version()}")
            "toast" -> b.toast(w.drop(1).joinToString(" "))
            "share" -> b.share(w.drop(1).joinToString(" "))
            "notify" -> b.notify(w.getOrNull(1), rest)
            "getLocation" -> b.getLocation()
            "startGuard" -> b.startGuard(arg(w.getOrNull(1)), arg(w.getOrNull(2)))
            "stopGuard" -> b.stopGuard()
            else -> return println("bridge version|toast 文字|share 文字|notify 标题 内容|getLocation|startGuard \$token \$server|stopGuard")
        }
        println("已调用 ${w[0]}")
    }

    /** Runs the main Looper and the scene until the screen stops changing (at most ~5 s). */
    private fun DesktopComposeUiTest.settle() {
        var last = ""; var same = 0
        repeat(50) {
            shadowOf(getMainLooper()).idle()
            waitForIdle()
            val now = screen().joinToString("\n")
            if (now == last) { if (++same >= 4) return } else { same = 0; last = now }
            Thread.sleep(100)
        }
    }

    private fun DesktopComposeUiTest.printScreen() {
        println("┌─ 屏幕")
        screen().forEach { println("│ " + it.replace("\n", "\n│   ")) }
        println("└─")
    }

    /** One line per (merged) semantics node with text, dialogs after a marker; each node's children in
     *  rows top to bottom, each row left to right, as Android's accessibility reads them. */
    private fun DesktopComposeUiTest.screen(): List<String> {
        val out = mutableListOf<String>()
        val shown = onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes(false).map { it.id }.toSet()
        fun walk(n: SemanticsNode) {
            line(n)?.let { if (out.lastOrNull() != it) out += it }
            val rows = mutableListOf<Triple<Float, Float, MutableList<SemanticsNode>>>()
            for (c in n.children.filter { it.id in shown }.sortedBy { it.positionInRoot.y }) {
                val top = c.positionInRoot.y; val bottom = top + c.size.height
                val row = rows.lastOrNull()
                if (row != null && top < row.second && bottom > row.first)
                    rows[rows.lastIndex] = Triple(maxOf(row.first, top), minOf(row.second, bottom), row.third.apply { add(c) })
                else rows += Triple(top, bottom, mutableListOf(c))
            }
            rows.forEach { r -> r.third.sortedBy { it.positionInRoot.x }.forEach(::walk) }
        }
        onAllNodes(isRoot()).fetchSemanticsNodes(false).forEachIndexed { i, root ->
            if (i > 0) out += "── 弹窗 ──"
            walk(root)
        }
        return out
    }

    /** A node's texts; an editable field as [label: value]; long texts clipped to 8 lines. */
    private fun line(n: SemanticsNode): String? {
        val texts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.filter { it.isNotBlank() }.distinct()
        val edit = n.config.getOrNull(SemanticsProperties.EditableText)?.text
        val s = when {
            edit != null -> "[${texts.joinToString(" ")}: ${if (SemanticsProperties.Password in n.config) "•".repeat(edit.length) else edit}]"
            texts.isNotEmpty() -> texts.joinToString(" ")
            else -> return null
        }
        val lines = s.lines()
        return if (lines.size <= 8) s else (lines.take(8) + "…（共 ${lines.size} 行）").joinToString("\n")
    }

    /** What the device did since the last report; started services are run, stopped ones destroyed. */
    private fun report() {
        shadowOf(getMainLooper()).idle()
        val sa = shadowOf(app)
        val toasts = sa.shownToasts
        toasts.drop(toastsSeen).forEach { println("  ◆ Toast：" + getField<String>(Shadow.extract<ShadowToast>(it), "text")) }
        toastsSeen = toasts.size
        while (true) {
            val i = sa.nextStartedActivity ?: break
            val inner = if (i.action == Intent.ACTION_CHOOSER) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else null
            println("  ◆ 打开界面：${i.action ?: i.component?.className}" +
                (inner?.let { " 「${i.getCharSequenceExtra(Intent.EXTRA_TITLE)}」 ${it.action} ${it.getStringExtra(Intent.EXTRA_TEXT)}" } ?: ""))
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component!!.className
            val running = services[name]
            @Suppress("UNCHECKED_CAST")
            if (running != null) running.withIntent(i).startCommand(0, 1)
            else services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().startCommand(0, 1)
            println("  ◆ 服务启动：${name.substringAfterLast('.')}" + (if (running != null) "（已在运行：再次 startCommand）" else ""))
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            val name = i.component?.className ?: continue
            // The service is destroyed as soon as its stop is seen, while Android keeps a stopped
            // service alive as long as clients are still bound to it.
            services.remove(name)?.destroy()
            println("  ◆ 服务停止：${name.substringAfterLast('.')}")
        }
        shadowOf(getMainLooper()).idle()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val now = runCatching { nm.activeNotifications.associate { sbn ->
            val n = sbn.notification; val x = n.extras
            "${sbn.tag}:${sbn.id}" to "[${n.channelId}] ${x.getCharSequence(Notification.EXTRA_TITLE)} — ${x.getCharSequence(Notification.EXTRA_TEXT)}"
        } }.getOrNull() ?: return
        now.forEach { (k, v) -> if (notes[k] != v) println("  ◆ 通知 $v") }
        notes.keys.filter { it !in now }.forEach { println("  ◆ 通知消失 ${notes[it]}") }
        notes.clear(); notes.putAll(now)
    }
}
