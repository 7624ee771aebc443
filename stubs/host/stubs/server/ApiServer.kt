// A stand-in for the app's REST server, used by the tests and the phone start, on 127.0.0.1 only.
// It keeps all state in memory in `db`, a deep copy of the class-path resource /stubs/seed.json,
// and answers every request with JSON and a real HTTP status (errors are {"message": "..."}).
// Built on the JDK's com.sun.net.httpserver and org.json only.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** One received request: method, path (without the query string), JSON body (null when empty or not JSON), bearer token. */
data class Recorded(val method: String, val path: String, val body: JSONObject?, val token: String?)

class ApiServer(port: Int = 0) {
    /** The whole in-memory state. Handlers hold its monitor; callers may too: synchronized(server.db) { }. */
    val db: JSONObject = JSONObject(readSeed())
    /** Every request received, in order. */
    val requests: MutableList<Recorded> = Collections.synchronizedList(mutableListOf())

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
    val url: String = "http://127.0.0.1:${http.address.port}"

    private val tokens = ConcurrentHashMap<String, Tok>()
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()

    fun start(): ApiServer {
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    // ───────────────────────── plumbing ─────────────────────────

    private class Fail(val status: Int, message: String) : RuntimeException(message)
    private data class Tok(val userId: String, val role: String, val orgId: String?)
    private class Call(val tok: Tok?, val body: JSONObject, val args: List<String>, val query: Map<String, String>) {
        val t: Tok get() = tok!!
    }
    private class Route(val method: String, val regex: Regex, val need: String?, val fn: (Call) -> Any)

    private fun on(method: String, pattern: String, need: String?, fn: (Call) -> Any) {
        routes += Route(method, Regex(pattern.split("{}").joinToString("([^/]+)") { Regex.escape(it) }), need, fn)
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var out: String
        try {
            val method = ex.requestMethod.uppercase()
            val path = (ex.requestURI.path ?: "/").let { if (it.length > 1) it.trimEnd('/') else it }
            val auth = ex.requestHeaders.getFirst("Authorization")?.trim().orEmpty()
            val token = (if (auth.startsWith("Bearer", ignoreCase = true)) auth.substring(6) else auth).trim().ifEmpty { null }
            val raw = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val body = if (raw.isBlank()) null else runCatching { JSONObject(raw) }.getOrNull()
            requests.add(Recorded(method, path, body, token))
            if (raw.isNotBlank() && body == null) throw Fail(400, "请求体不是合法的 JSON")
            out = route(method, path, token, body ?: JSONObject(), query(ex.requestURI.rawQuery))
        } catch (f: Fail) {
            status = f.status
            out = JSONObject().put("message", f.message).toString()
        } catch (t: Throwable) {
            status = 500
            out = JSONObject().put("message", "服务器内部错误：$t").toString()
        }
        try {
            val bytes = out.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (ignored: Throwable) {
        } finally {
            ex.close()
        }
    }

    private fun route(method: String, path: String, token: String?, body: JSONObject, query: Map<String, String>): String {
        var pathKnown = false
        for (r in routes) {
            val m = r.regex.matchEntire(path) ?: continue
            pathKnown = true
            if (r.method != method) continue
            val tok = if (r.need == null) null else tokens[token ?: ""] ?: throw Fail(401, "登录已失效，请重新登录")
            if (tok != null && r.need != ANY && tok.role != r.need) throw Fail(403, "没有权限访问该数据")
            return synchronized(db) { r.fn(Call(tok, body, m.groupValues.drop(1), query)).toString() }
        }
        throw Fail(404, if (pathKnown) "不支持的请求方法" else "接口不存在")
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
    }

    private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    // ───────────────────────── JSON / state helpers ─────────────────────────

    private fun coll(name: String): JSONArray = db.optJSONArray(name) ?: JSONArray().also { db.put(name, it) }
    private fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
    private fun all(name: String): List<JSONObject> = coll(name).objs()
    private fun byId(name: String, id: String?): JSONObject? = all(name).firstOrNull { s(it, "id") == id }
    private fun newId(name: String, prefix: String): String {
        var i = coll(name).length() + 1
        while (byId(name, "$prefix$i") != null) i++
        return "$prefix$i"
    }

    /** String value; missing and JSON null give "" (org.json's optString differs between Android and Maven here). */
    private fun s(o: JSONObject?, k: String): String = o?.opt(k)?.takeIf { it != JSONObject.NULL }?.toString() ?: ""
    private fun n(o: JSONObject?, k: String): Double = when (val v = o?.opt(k)) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
    private fun num(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    /** Rounded to cents; whole numbers become Long so JSON shows 760 rather than 760.0. */
    private fun money(d: Double): Any {
        val r = Math.round(d * 100) / 100.0
        return if (r == Math.floor(r) && Math.abs(r) < 1e15) r.toLong() else r
    }

    private fun copy(o: JSONObject) = JSONObject(o.toString())
    private fun arr(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun ok(vararg kv: Pair<String, Any?>) = obj("ok" to true, *kv)
    private fun now(): String = OffsetDateTime.now(CN).format(ISO)
    private fun hm(t: OffsetDateTime) = "%02d:%02d".format(t.hour, t.minute)
    private fun timeText(iso: String): String =
        runCatching { OffsetDateTime.parse(iso).withOffsetSameInstant(CN).format(SHORT) }.getOrDefault(iso)

    private fun user(c: Call): JSONObject = byId("users", c.t.userId) ?: throw Fail(401, "登录已失效，请重新登录")
    private fun store(id: String?): JSONObject = byId("stores", id) ?: throw Fail(404, "门店不存在")
    private fun myStore(c: Call): JSONObject = store(c.t.orgId)
    private fun roles(u: JSONObject): List<JSONObject> = u.optJSONArray("roles")?.objs().orEmpty()
    private fun holds(u: JSONObject, role: String, org: String?) = org != null && roles(u).any { s(it, "role") == role && s(it, "orgId") == org }
    private fun techsOf(storeId: String) = all("users").filter { holds(it, TECHNICIAN, storeId) }
    private fun memberJson(u: JSONObject) = obj("id" to s(u, "id"), "name" to s(u, "name"), "phone" to s(u, "phone"))
    private fun nameOf(userId: String): String = s(byId("users", userId), "name")

    private fun issue(userId: String, role: String, orgId: String?): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        tokens[token] = Tok(userId, role, orgId)
        return token
    }

    // ───────────────────────── routes ─────────────────────────

    init {
        // auth
        on("POST", "/auth/unified-login", null) { login(s(it.body, "identifier"), s(it.body, "password")) }
        on("POST", "/auth/member-login", null) { login(s(it.body, "phone"), s(it.body, "password")) }
        on("POST", "/auth/register", null, ::register)
        on("GET", "/auth/identities", ANY, ::identities)
        on("POST", "/auth/select-identity", ANY, ::selectIdentity)
        // member
        on("GET", "/me", MEMBER, ::me)
        on("GET", "/me/stores", MEMBER) { arr(all("stores").map(::copy)) }
        on("GET", "/me/stores/{}/detail", MEMBER, ::storeDetail)
        on("GET", "/me/products", MEMBER) { arr(all("products").map(::copy)) }
        on("GET", "/me/courses/available", MEMBER) { arr(all("courses").map(::copy)) }
        on("POST", "/me/courses/enroll", MEMBER, ::enroll)
        on("GET", "/me/welfare", MEMBER, ::welfare)
        on("POST", "/me/welfare/{}/exchange", MEMBER, ::exchange)
        on("GET", "/me/orders", MEMBER) { c -> arr(all("orders").filter { s(it, "userId") == c.t.userId }.map(::copy)) }
        on("GET", "/me/fulfillments", MEMBER) { c -> arr(all("fulfillments").filter { s(it, "userId") == c.t.userId }.map(::copy)) }
        on("GET", "/me/distribution", MEMBER, ::distribution)
        on("GET", "/me/health/overview", MEMBER) { c ->
            user(c).optJSONObject("health")?.let(::copy) ?: obj("summary" to "", "metrics" to JSONArray())
        }
        on("GET", "/me/messages/unread", MEMBER) { c ->
            obj("count" to all("messages").count { s(it, "userId") == c.t.userId && !it.optBoolean("read", false) })
        }
        // technician
        on("GET", "/dispatch/my", TECHNICIAN) { c -> user(c); arr(myDispatch(c).map(::copy)) }
        on("POST", "/dispatch/{}/accept", TECHNICIAN, ::accept)
        on("POST", "/dispatch/{}/status", TECHNICIAN, ::dispatchStatus)
        on("GET", "/tech-wallet/summary", TECHNICIAN, ::walletSummary)
        on("GET", "/tech-wallet/withdrawals", TECHNICIAN) { c ->
            arr(all("withdrawals").filter { s(it, "userId") == c.t.userId }.reversed().map(::copy))
        }
        on("POST", "/tech-wallet/withdrawals", TECHNICIAN, ::withdraw)
        on("GET", "/me/tech-shifts/my", TECHNICIAN) { c ->
            arr(all("shifts").filter { s(it, "userId") == c.t.userId && s(it, "orgId") == c.t.orgId }.map(::copy))
        }
        on("POST", "/me/tech-shifts/report", TECHNICIAN, ::reportShifts)
        on("POST", "/me/tech-shifts/{}/leave", TECHNICIAN, ::leaveShift)
        // store manager
        on("GET", "/me/store-console/dispatch", STORE_MANAGER, ::board)
        on("GET", "/me/store-console/todos", STORE_MANAGER, ::todos)
        on("GET", "/me/store-console/techs/live", STORE_MANAGER, ::techsLive)
        on("GET", "/me/store-console/overview", STORE_MANAGER, ::overview)
        on("POST", "/me/workbench/redeem", STORE_MANAGER, ::redeem)
        on("GET", "/me/workbench/orders", STORE_MANAGER, ::workbenchOrders)
    }

    // ───────────────────────── auth ─────────────────────────

    private fun login(phone: String, password: String): JSONObject {
        val u = all("users").firstOrNull { s(it, "phone") == phone.trim() }
        if (phone.isBlank() || u == null || s(u, "password") != password) throw Fail(401, "手机号或密码错误")
        return obj("access_token" to issue(s(u, "id"), MEMBER, null), "token_type" to "Bearer", "member" to memberJson(u))
    }

    private fun register(c: Call): Any {
        val phone = s(c.body, "phone").trim()
        val password = s(c.body, "password")
        if (phone.isEmpty()) throw Fail(400, "手机号不能为空")
        if (password.length < 6) throw Fail(400, "密码至少 6 位")
        if (all("users").any { s(it, "phone") == phone }) throw Fail(409, "该手机号已注册")
        val u = obj(
            "id" to newId("users", "u"), "phone" to phone, "password" to password,
            "name" to s(c.body, "name").trim().ifEmpty { "会员" + phone.takeLast(4) },
            "points" to 0, "consumptionBalance" to 0, "levels" to JSONArray(), "roles" to JSONArray(),
            "commissionTotal" to 0, "createdAt" to now(),
        )
        coll("users").put(u)
        return obj("access_token" to issue(s(u, "id"), MEMBER, null), "token_type" to "Bearer", "member" to memberJson(u))
    }

    private fun identities(c: Call): Any {
        val list = roles(user(c)).mapNotNull { r ->
            val role = s(r, "role")
            val label = ROLE_LABEL[role] ?: return@mapNotNull null
            val st = byId("stores", s(r, "orgId")) ?: return@mapNotNull null
            obj("role" to role, "label" to label, "needsStore" to true,
                "stores" to arr(listOf(obj("orgId" to s(st, "id"), "name" to s(st, "name")))))
        }
        return obj("identities" to arr(list))
    }

    private fun selectIdentity(c: Call): Any {
        val u = user(c)
        val role = s(c.body, "activeRole").trim()
        val org = s(c.body, "activeOrgId").trim().ifEmpty { null }
        val token = when {
            role == MEMBER -> issue(s(u, "id"), MEMBER, null)
            holds(u, role, org) -> issue(s(u, "id"), role, org)
            else -> throw Fail(403, "无此身份")
        }
        return obj("access_token" to token, "activeRole" to role, "activeOrgId" to if (role == MEMBER) null else org)
    }

    // ───────────────────────── member ─────────────────────────

    private fun me(c: Call): Any {
        val u = user(c)
        return obj(
            "member" to memberJson(u),
            "account" to obj("consumptionBalance" to (u.opt("consumptionBalance") ?: 0), "points" to (u.opt("points") ?: 0)),
            "levels" to JSONArray((u.optJSONArray("levels") ?: JSONArray()).toString()),
        )
    }

    private fun storeDetail(c: Call): Any {
        val st = store(c.args[0])
        val id = s(st, "id")
        val reviews = all("reviews").filter { s(it, "storeId") == id }
        val avg: Any? = if (reviews.isEmpty()) null else Math.round(reviews.sumOf { n(it, "rating") } / reviews.size * 10) / 10.0
        return copy(st).apply {
            put("products", arr(all("products").filter { s(it, "storeId") == id }.map(::copy)))
            put("technicians", arr(techsOf(id).map { u ->
                val t = u.optJSONObject("tech")
                obj("userId" to s(u, "id"), "name" to s(u, "name"), "grade" to s(t, "grade"),
                    "workHours" to (t?.opt("workHours") ?: 0), "certified" to (t?.optBoolean("certified", false) ?: false))
            }))
            put("reviews", arr(reviews.map(::copy)))
            put("stats", obj("avgRating" to avg, "reviewCount" to reviews.size))
        }
    }

    private fun enroll(c: Call): Any {
        val courseId = s(c.body, "courseId").trim()
        if (courseId.isEmpty()) throw Fail(400, "请选择课程")
        byId("courses", courseId) ?: throw Fail(404, "课程不存在")
        if (all("enrollments").any { s(it, "userId") == c.t.userId && s(it, "courseId") == courseId }) throw Fail(409, "已报名该课程")
        coll("enrollments").put(obj("userId" to c.t.userId, "courseId" to courseId, "createdAt" to now()))
        return ok("message" to "报名成功")
    }

    /** Why this user cannot exchange this item, or "" when they can. */
    private fun refusal(u: JSONObject, item: JSONObject): String = when {
        n(item, "stockQty") <= 0 -> "库存不足"
        n(u, "points") < n(item, "pointsPrice") -> "积分不足"
        else -> ""
    }

    private fun welfare(c: Call): Any {
        val u = user(c)
        return arr(all("welfare").map { item ->
            val why = refusal(u, item)
            obj("item" to copy(item), "canExchange" to why.isEmpty(), "reason" to why)
        })
    }

    private fun exchange(c: Call): Any {
        val u = user(c)
        val item = byId("welfare", c.args[0]) ?: throw Fail(404, "福利不存在")
        val why = refusal(u, item)
        if (why.isNotEmpty()) throw Fail(400, why)
        val price = n(item, "pointsPrice")
        u.put("points", money(n(u, "points") - price))
        item.put("stockQty", money(n(item, "stockQty") - 1))
        coll("exchanges").put(obj("userId" to s(u, "id"), "itemId" to s(item, "id"), "points" to money(price), "createdAt" to now()))
        return ok("message" to "兑换成功，已扣 ${money(price)} 积分")
    }

    private fun distribution(c: Call): Any {
        val u = user(c)
        val uid = s(u, "id")
        val ref = s(u, "referrerId").ifEmpty { null }
        val relation = ref?.let {
            obj("id" to s(u, "relationId").ifEmpty { "rel-$uid" }, "referrerId" to it, "referrer" to obj("name" to nameOf(it)))
        }
        return obj(
            "relation" to relation,
            "downlineCount" to all("users").count { s(it, "referrerId") == uid },
            "commissionTotal" to (u.opt("commissionTotal") ?: 0),
        )
    }

    // ───────────────────────── technician ─────────────────────────

    private fun myDispatch(c: Call) =
        all("dispatch").filter { s(it, "technicianId") == c.t.userId && s(it, "storeId") == c.t.orgId }

    private fun accept(c: Call): Any {
        user(c)
        val d = myDispatch(c).firstOrNull { s(it, "id") == c.args[0] } ?: throw Fail(404, "派单不存在")
        if (s(d, "status") !in setOf("ASSIGNED", "PENDING")) throw Fail(409, "当前状态不可接单")
        d.put("status", "EN_ROUTE").put("acceptedAt", now())
        return ok("id" to s(d, "id"), "status" to "EN_ROUTE")
    }

    private fun dispatchStatus(c: Call): Any {
        user(c)
        val d = myDispatch(c).firstOrNull { s(it, "id") == c.args[0] } ?: throw Fail(404, "派单不存在")
        val to = s(c.body, "status").trim()
        if (NEXT_STATUS[s(d, "status")] != to) throw Fail(409, "状态流转不合法")
        d.put("status", to).put("updatedAt", now())
        return ok("id" to s(d, "id"), "status" to to)
    }

    private fun wallet(u: JSONObject): JSONObject =
        u.optJSONObject("wallet") ?: obj("availableBalance" to 0, "frozenBalance" to 0).also { u.put("wallet", it) }

    private fun walletSummary(c: Call): Any {
        val w = wallet(user(c))
        return copy(w).put("totalBalance", money(n(w, "availableBalance") + n(w, "frozenBalance")))
    }

    private fun withdraw(c: Call): Any {
        val u = user(c)
        val b = c.body
        val key = s(b, "idempotencyKey").trim()
        if (key.isNotEmpty()) {
            all("withdrawals").firstOrNull { s(it, "userId") == c.t.userId && s(it, "idempotencyKey") == key }
                ?.let { return obj("id" to s(it, "id"), "status" to s(it, "status")) }
        }
        val raw = num(b.opt("amount"))
        if (raw == null || raw.isNaN() || raw.isInfinite()) throw Fail(400, "提现金额无效")
        val amount = Math.round(raw * 100) / 100.0
        if (amount <= 0) throw Fail(400, "提现金额无效")
        val w = wallet(u)
        val available = n(w, "availableBalance")
        if (amount > available + 1e-9) throw Fail(400, "可提现余额不足")
        val type = s(b, "accountType").trim().uppercase()
        if (type !in setOf("WECHAT", "ALIPAY", "BANK")) throw Fail(400, "提现账户类型不正确")
        if (s(b, "accountName").isBlank()) throw Fail(400, "请填写收款人姓名")
        if (s(b, "accountNo").isBlank()) throw Fail(400, "请填写收款账号")
        w.put("availableBalance", money(available - amount))
        w.put("frozenBalance", money(n(w, "frozenBalance") + amount))
        val rec = obj(
            "id" to newId("withdrawals", "wd"), "userId" to c.t.userId,
            "amount" to money(amount), "actualAmount" to money(amount), "feeAmount" to 0, "status" to "PENDING",
            "accountType" to type, "accountName" to s(b, "accountName").trim(), "accountNo" to s(b, "accountNo").trim(),
            "bankName" to s(b, "bankName").trim().ifEmpty { null }, "createdAt" to now(), "rejectReason" to null,
            "idempotencyKey" to key.ifEmpty { null },
        )
        coll("withdrawals").put(rec)
        return obj("id" to s(rec, "id"), "status" to "PENDING")
    }

    private fun reportShifts(c: Call): Any {
        user(c)
        if (s(c.body, "orgId").trim() != c.t.orgId) throw Fail(403, "只能为所属门店报班")
        val slots = c.body.optJSONArray("slots")?.objs().orEmpty()
        if (slots.isEmpty()) throw Fail(400, "请选择报班时段")
        val starts = slots.map {
            try {
                OffsetDateTime.parse(s(it, "slotStart").trim()).withOffsetSameInstant(CN)
            } catch (e: Exception) {
                throw Fail(400, "时间格式不正确")
            }
        }
        val taken = all("shifts").filter { s(it, "userId") == c.t.userId && s(it, "status") != "LEAVE" }
            .map { s(it, "date") + " " + s(it, "slotStart") }.toMutableSet()
        for (t in starts) if (!taken.add(t.toLocalDate().toString() + " " + hm(t))) throw Fail(409, "该时段已报班")
        for (t in starts) coll("shifts").put(obj(
            "id" to newId("shifts", "sh"), "userId" to c.t.userId, "orgId" to c.t.orgId,
            "date" to t.toLocalDate().toString(), "slotStart" to hm(t), "slotEnd" to hm(t.plusHours(1)),
            "status" to "CONFIRMED", "createdAt" to now(),
        ))
        return ok("count" to starts.size)
    }

    private fun leaveShift(c: Call): Any {
        user(c)
        val sh = all("shifts").firstOrNull { s(it, "id") == c.args[0] && s(it, "userId") == c.t.userId }
            ?: throw Fail(404, "班次不存在")
        if (s(sh, "status") != "CONFIRMED") throw Fail(409, "仅已确认的班次可请假")
        sh.put("status", "LEAVE").put("reason", s(c.body, "reason").trim())
        return ok("id" to s(sh, "id"), "status" to "LEAVE")
    }

    // ───────────────────────── store manager ─────────────────────────

    private fun storeDispatch(sid: String) = all("dispatch").filter { s(it, "storeId") == sid }
    private fun storeOrders(sid: String) = all("orders").filter { s(it, "storeId") == sid }
    private fun redeemable(o: JSONObject) = s(o, "status") == "PAID" && !o.optBoolean("redeemed", false)

    private fun board(c: Call): Any {
        val sid = s(myStore(c), "id")
        val want: Set<String>? = when (c.query["scope"]) {
            "pending" -> WAITING
            "active" -> ACTIVE
            "done" -> setOf("DONE")
            else -> null // "all" and anything else
        }
        return arr(storeDispatch(sid).filter { want == null || s(it, "status") in want }.map { d ->
            copy(d).apply {
                if (s(d, "phaseText").isBlank()) put("statusText", DISPATCH_TEXT[s(d, "status")] ?: s(d, "status"))
                put("memberName", nameOf(s(d, "memberId")))
                put("techName", nameOf(s(d, "technicianId")).ifEmpty { "未指派" })
            }
        })
    }

    private fun todos(c: Call): Any {
        val st = myStore(c)
        val sid = s(st, "id")
        val counts = linkedMapOf(
            "pendingDispatch" to storeDispatch(sid).count { s(it, "status") in WAITING },
            "toRedeem" to storeOrders(sid).count(::redeemable),
            "pendingShifts" to all("shifts").count { s(it, "orgId") == sid && s(it, "status") == "PENDING" },
        )
        val out = obj("counts" to JSONObject().apply { counts.forEach { (k, v) -> put(k, v) } })
        if (st.optBoolean("todoSections", false)) {
            out.put("sections", arr(counts.map { (k, v) -> obj("key" to k, "title" to TODO_TITLE[k], "count" to v) }))
        }
        return out
    }

    private fun techsLive(c: Call): Any {
        val sid = s(myStore(c), "id")
        val items = techsOf(sid).map { u ->
            val uid = s(u, "id")
            val busy = storeDispatch(sid).any { s(it, "technicianId") == uid && s(it, "status") in ACTIVE }
            val t = u.optJSONObject("tech")
            obj("userId" to uid, "name" to s(u, "name"), "phone" to s(u, "phone"), "grade" to s(t, "grade"),
                "state" to if (busy) "SERVING" else "IDLE", "stateText" to if (busy) "服务中" else "空闲").apply {
                if (t != null && t.has("score")) put("score", t.opt("score"))
            }
        }
        return obj("items" to arr(items))
    }

    private fun overview(c: Call): Any {
        val st = myStore(c)
        val sid = s(st, "id")
        val orders = storeOrders(sid)
        val ds = storeDispatch(sid)
        return obj(
            "storeId" to sid, "storeName" to s(st, "name"),
            "orderCount" to orders.size,
            "redeemedCount" to orders.count { it.optBoolean("redeemed", false) },
            "toRedeemCount" to orders.count(::redeemable),
            "revenue" to money(orders.filter { s(it, "status") in setOf("PAID", "DONE") }.sumOf { n(it, "totalAmount") }),
            "dispatch" to obj(
                "total" to ds.size,
                "done" to ds.count { s(it, "status") == "DONE" },
                "active" to ds.count { s(it, "status") in ACTIVE },
                "pending" to ds.count { s(it, "status") in WAITING },
            ),
            "techCount" to techsOf(sid).size,
        )
    }

    private fun redeem(c: Call): Any {
        val sid = s(myStore(c), "id")
        val code = s(c.body, "tradeNo").trim()
        if (code.isEmpty()) throw Fail(400, "请输入订单号或核销码")
        val o = storeOrders(sid).firstOrNull { s(it, "tradeNo") == code || s(it, "redeemCode") == code }
            ?: throw Fail(404, "未找到可核销的订单")
        if (o.optBoolean("redeemed", false)) throw Fail(409, "该订单已核销")
        if (s(o, "status") != "PAID") throw Fail(409, "订单状态不可核销")
        o.put("redeemed", true).put("redeemedAt", now()).put("status", "DONE")
        all("fulfillments").filter { s(it, "tradeNo") == s(o, "tradeNo") }
            .forEach { it.put("stepText", "已完成").put("statusText", "已核销") }
        return ok("tradeNo" to s(o, "tradeNo"), "amount" to (o.opt("totalAmount") ?: 0), "orderId" to s(o, "id"))
    }

    private fun workbenchOrders(c: Call): Any {
        val sid = s(myStore(c), "id")
        return obj("rows" to arr(storeOrders(sid).map { o ->
            copy(o).apply {
                put("statusText", if (o.optBoolean("redeemed", false)) "已核销" else ORDER_TEXT[s(o, "status")] ?: s(o, "status"))
                put("memberName", nameOf(s(o, "userId")))
                put("createdAtText", timeText(s(o, "createdAt")))
            }
        }))
    }

    private companion object {
        const val ANY = "ANY"
        const val MEMBER = "MEMBER"
        const val TECHNICIAN = "TECHNICIAN"
        const val STORE_MANAGER = "STORE_MANAGER"
        val CN: ZoneOffset = ZoneOffset.ofHours(8)
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
        val SHORT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val ROLE_LABEL = mapOf(TECHNICIAN to "技师", STORE_MANAGER to "店长")
        val WAITING = setOf("ASSIGNED", "PENDING")
        val ACTIVE = setOf("EN_ROUTE", "ARRIVED", "SERVING")
        val NEXT_STATUS = mapOf("EN_ROUTE" to "ARRIVED", "ARRIVED" to "SERVING", "SERVING" to "DONE")
        val DISPATCH_TEXT = mapOf(
            "ASSIGNED" to "待接单", "PENDING" to "待接单", "EN_ROUTE" to "在途", "ARRIVED" to "已到达",
            "SERVING" to "服务中", "DONE" to "已完成", "CANCELLED" to "已取消",
        )
        val ORDER_TEXT = mapOf(
            "CREATED" to "待支付", "PAID" to "待核销", "DONE" to "已完成", "CANCELLED" to "已取消", "REFUNDED" to "已退款",
        )
        val TODO_TITLE = mapOf("pendingDispatch" to "待接单派单", "toRedeem" to "待核销订单", "pendingShifts" to "待确认排班")

        fun readSeed(): String =
            (ApiServer::class.java.getResourceAsStream("/stubs/seed.json") ?: error("resource /stubs/seed.json is not on the class path"))
                .use { String(it.readBytes(), Charsets.UTF_8) }
    }
}
