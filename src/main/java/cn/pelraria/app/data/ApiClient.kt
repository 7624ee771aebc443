/*
 * Sends JSON requests over HttpURLConnection, trying each base address from session.candidates()
 * in order until one answers. get, post and put all go through request, which calls requestOnce
 * once per address. A status-0 ApiException moves on to the next address, and any other status is
 * thrown at once. requestOnce adds the bearer token, rejects redirects and host changes, and
 * parses the reply into a JSONObject or JSONArray. errorText builds the message for non-2xx
 * replies.
 */
package cn.pelraria.app.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** HttpURLConnection 的轻量 REST 客户端：Bearer 自动携带、统一错误解析。 */
class ApiClient(
    private val session: Session,
    /** 若提供，优先用它取 token；为 null 或返回 null 时沿用 session.token */
    private val tokenProvider: (() -> String?)? = null
) {
    fun get(path: String): Any = request("GET", path, null)
    fun post(path: String, body: JSONObject? = null): Any =
        request("POST", path, body ?: JSONObject())
    fun put(path: String, body: JSONObject? = null): Any =
        request("PUT", path, body ?: JSONObject())

    private fun request(method: String, path: String, body: JSONObject?): Any {
        var lastMsg = "未知错误"
        var attempted = 0
        // noteReachable is called only when an address after the first one succeeds, because
        // attempted counts the addresses that already failed.
        for (base in session.candidates()) {
            try {
                val out = requestOnce(base, method, path, body)
                // 非首选地址成功 → 告知 session 该地址可用
                if (attempted > 0) session.noteReachable(base)
                return out
            } catch (e: ApiException) {
                // 真实的 HTTP 业务错误（401/403 等）原样上抛，切 IP 救不了；
                // 只有"被劫持/重定向/连不上"才值得换下一个地址
                if (e.status != 0) throw e
                lastMsg = e.message ?: lastMsg
            } catch (e: Exception) {
                lastMsg = e.message ?: e.javaClass.simpleName
            }
            attempted++
        }
        // If candidates() is empty, the loop never runs and the message keeps its default text.
        throw ApiException(0, "域名与备用 IP 均无法连接：$lastMsg")
    }

    private fun requestOnce(base: String, method: String, path: String, body: JSONObject?): Any {
        val url = URL(base + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            (tokenProvider?.invoke() ?: session.token)?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            doInput = true
        }
        var sent = false
        try {
            // GET never writes a body, even when one is passed.
            if (body != null && method != "GET") {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)); it.flush() }
                // sent becomes true only after the whole body has been written and flushed.
                sent = true
            }
            val code = conn.responseCode

            // 接口不应返回 3xx；收到重定向视为连接层错误（状态 0），由上层换下一个地址
            if (code in 300..399) {
                throw ApiException(0, "被重定向（HTTP $code）")
            }
            // 最终主机与请求主机不一致 → 视为被劫持
            if (!conn.url.host.equals(url.host, ignoreCase = true)) {
                throw ApiException(0, "被劫持到 ${conn.url.host}（域名可能未备案）")
            }

            // An error with no body has no error stream; the status alone then gives the text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } }.orEmpty()
            if (code !in 200..299) throw ApiException(code, errorText(code, text))
            // An empty 2xx reply becomes an empty JSONObject, so callers always get a JSON value.
            if (text.isBlank()) return JSONObject()
            val t = text.trim()
            if (!t.startsWith("{") && !t.startsWith("[")) {
                throw ApiException(0, "接口返回非 JSON 内容（可能被域名拦截页替换）")
            }
            return if (t.startsWith("[")) JSONArray(t) else JSONObject(t)
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // 已发出的 POST/PUT 等回应超时：服务端可能已处理，不能换地址重发（非 0 状态不再重试）
            if (sent && e is SocketTimeoutException) throw ApiException(408, "服务器响应超时：${e.message}")
            throw ApiException(0, "无法连接服务器：${e.message ?: e.javaClass.simpleName}")
        } finally {
            conn.disconnect()
        }
    }

    private fun errorText(code: Int, text: String): String {
        if (text.isBlank()) return "请求失败（HTTP $code）"
        return try {
            val obj = JSONObject(text)
            val m = obj.opt("message")
            val msg = when (m) {
                is JSONArray -> (0 until m.length()).joinToString("；") { m.opt(it).toString() }
                // When "message" is absent or JSON null, "error" is used instead.
                null, JSONObject.NULL -> obj.optString("error")
                else -> m.toString()
            }
            // A blank message falls back to a fixed text for the status, for example a 401 with
            // "message": "".
            msg.ifBlank {
                when (code) {
                    401 -> "登录已失效，请重新登录"
                    403 -> "没有权限访问该数据"
                    404 -> "接口不存在，请检查服务器地址"
                    else -> "请求失败（HTTP $code）"
                }
            }
        } catch (e: Exception) {
            // A body that is not a JSON object is shown as at most its first 200 characters.
            text.take(200)
        }
    }
}
