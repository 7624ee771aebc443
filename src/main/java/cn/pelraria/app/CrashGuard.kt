package cn.pelraria.app

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * 在 App.onCreate 里装一个默认异常处理器：进程被未捕获异常杀掉前，栈写进本地供
 * 下次启动展示，并发一个请求把摘要上报到网站。
 */
object CrashGuard {

    private const val PREFS = "pelraria_crash"
    private const val K_LAST = "last"
    private const val FILE_NAME = "last-crash.txt"

    private const val REPORT_URL = "https://crash-report.example/__crash"

    fun install(ctx: Context) {
        // Kept so the handler can chain to it; replacing it without this would skip the previous
        // crash handling.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Application context, so the process-wide handler holds no Activity.
        val app = ctx.applicationContext
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { save(app, e) }
            // Saving runs first because the report can block for up to 2s connect plus 2s read.
            // Each step is wrapped so one failure still reaches the handoff below. The report runs on
            // its own thread (the main thread may not use the network) and is waited for.
            runCatching { thread { runCatching { report(e) } }.join(5000) }
            // 交给原来的处理器；没有的话直接杀进程
            prev?.uncaughtException(t, e)
                ?: android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    fun save(ctx: Context, e: Throwable) {
        val head = "version=${BuildConfig.VERSION_NAME} code=${BuildConfig.VERSION_CODE} " +
            "flavor=${BuildConfig.FLAVOR} sdk=${Build.VERSION.SDK_INT} " +
            "device=${Build.MANUFACTURER} ${Build.MODEL}\n"
        val body = head + e.stackTraceToString()
        // Same 8000-character cap that takeLast applies on read.
        val clipped = body.take(8000)
        runCatching {
            File(ctx.filesDir, FILE_NAME).writeText(clipped)
        }
        // SharedPref 再写一份
        runCatching {
            // apply() writes to disk asynchronously, while the file copy above is written
            // synchronously.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(K_LAST, clipped).apply()
        }
    }

    /** 读最近一次崩溃，并清掉（下次打开不再显示同一个崩溃）。无崩溃返回 null */
    fun takeLast(ctx: Context): String? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fromPref = sp.getString(K_LAST, null)
        val fromFile = runCatching {
            File(ctx.filesDir, FILE_NAME).takeIf { it.exists() }?.readText()
        }.getOrNull()
        // Both copies are removed whatever was read, so a later call returns null until a new
        // crash is saved.
        runCatching { sp.edit().remove(K_LAST).apply() }
        runCatching { File(ctx.filesDir, FILE_NAME).delete() }
        // The prefs copy wins over the file, and blank text becomes null.
        return (fromPref ?: fromFile)?.trim()?.takeIf { it.isNotEmpty() }?.take(8000)
    }

    /**
     * 上报摘要到网站：异常类名 + message + 栈的前 4 行，截到 900 字符。
     * 连接和读取各限 2s。
     */
    private fun report(e: Throwable) {
        // The first line of stackTraceToString repeats class and message, e.g. "X: boom || X: boom
        // | at a | at b | at c".
        val brief = buildString {
            append(e.javaClass.name).append(": ").append(e.message ?: "")
            append(" || ").append(e.stackTraceToString().lineSequence().take(4).joinToString(" | "))
        }.take(900)
        val url = REPORT_URL +
            "?d=" + java.net.URLEncoder.encode(brief, "UTF-8") +
            "&v=" + java.net.URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8") +
            "&f=" + java.net.URLEncoder.encode(BuildConfig.FLAVOR, "UTF-8") +
            "&sdk=" + Build.VERSION.SDK_INT
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 2000
            readTimeout = 2000
            requestMethod = "GET"
        }
        try {
            // Reading responseCode sends the GET. The body is ignored.
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }
}
