package cn.pelraria.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import cn.pelraria.app.data.Session
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.giveUiThreadALooper
import stubs.server.ApiServer

/** Shared set-up for the job tests: the server stand-in on 127.0.0.1, the app pointed at it. */
@OptIn(ExperimentalTestApi::class)
abstract class AppHost {
    lateinit var server: ApiServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        server = ApiServer().start()
        Session(app).baseUrl = server.url
    }

    @After fun stopServer() = server.stop()

    fun ui(block: ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(width = 420, height = 860) {
        giveUiThreadALooper()
        block()
    }

    private val shown = mutableStateOf<ComponentActivity?>(null)

    /** Starts the activity as Android would and shows its content; a later call relaunches in the same scene. */
    fun <A : ComponentActivity> ComposeUiTest.launch(cls: Class<A>): A {
        val a = Robolectric.buildActivity(cls).setup().get()
        if (shown.value == null) setContent { shown.value?.let { key(it) { it.composeContent!!() } } }
        shown.value = a
        waitForIdle()
        return a
    }

    fun ComposeUiTest.waitText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeUiTest.tap(text: String) {
        waitText(text)
        onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        waitForIdle()
    }

    fun ComposeUiTest.type(label: String, value: String) =
        onNode(hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label)))).performTextReplacement(value)

    /** A one-off JSON server on 127.0.0.1 answering each request with the next (status, body). */
    fun <T> localServer(vararg replies: Pair<Int, String>, block: (url: String) -> T): T {
        val left = ArrayDeque(replies.toList())
        val local = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        local.createContext("/") { ex ->
            val (code, body) = left.removeFirst()
            val b = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        local.start()
        try { return block("http://127.0.0.1:${local.address.port}") } finally { local.stop(0) }
    }

    fun ComposeUiTest.has(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Taps the clickable node showing [text] (a button, not a title of the same words), scrolled into view; with [beside], the one in the card that shows [beside]. */
    fun ComposeUiTest.press(text: String, beside: String? = null) {
        val m = (hasText(text) and hasClickAction()).let { if (beside == null) it else it and hasAnySibling(hasText(beside)) }
        waitUntil(timeoutMillis = 8_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(m).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        waitForIdle()
    }

    /** Waits until [text] shows in the same card (row) as [beside]. */
    fun ComposeUiTest.waitBeside(beside: String, text: String) = waitUntil(timeoutMillis = 8_000) {
        onAllNodes(hasText(text) and hasAnySibling(hasText(beside))).fetchSemanticsNodes().isNotEmpty()
    }

    /** 身份 (top bar) → 切换身份 → the card of [label] at [store]; waits until the title follows (e.g. 技师端 · 示例之家·静安店). */
    fun ComposeUiTest.switchTo(label: String, store: String = "示例之家·静安店") {
        tap("身份"); waitText("切换身份")
        onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction() and hasText(label) and hasText(store)).onFirst().performClick()
        waitText("${label}端 · $store")
    }

    /** The live record `id` in the server stand-in's list `kind` (users, orders, dispatch, …). */
    fun record(kind: String, id: String): JSONObject = synchronized(server.db) {
        val a = server.db.getJSONArray(kind)
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.optString("id") == id }
    }

    /** Unified login through MainActivity's own screen. */
    fun ComposeUiTest.login(phone: String, password: String = "123456"): MainActivity {
        val a = launch(MainActivity::class.java)
        type("手机号", phone); type("密码", password)
        tap("登录")
        return a
    }
}
