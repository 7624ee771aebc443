/*
 * Wraps one ApiClient in typed calls for the technician and merchant screens, each building its
 * URL and JSON body and turning the reply into flat data rows with blank or zero defaults. Replies
 * are unpacked with the J helpers, then each field goes through J.str or the private num, and
 * status codes go through statusText. Most write calls are wrapped in runCatching and report
 * failure as false or a fixed text. Read calls are not wrapped, so any exception from the client
 * reaches the caller. The only state shared by the methods is the client and the session.
 */
package cn.pelraria.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 综合 App 用的 Repo，本地拼装各身份的接口。
 *
 * 设计原则：
 *   1. 使用本地 ApiClient，token 取自 UnifiedSession
 *   2. 每个方法一个职责（按身份分组），写操作失败返回默认值（不抛）
 */
class UnifiedRepo(private val session: UnifiedSession) {

    /**
     * The lambda reads session.token each time the client invokes it, not once here, so a token
     * that changes on the session is picked up without rebuilding the repo.
     */
    private val api = ApiClient(Session(session.ctx)) { session.token }

    // ─────────────── 技师卡 ───────────────

    data class DispatchRow(
        val id: String = "", val tradeNo: String = "", val status: String = "",
        val serviceName: String = "", val address: String = "",
        val amount: Double = 0.0, val expectTime: String = "",
        val customerPhone: String = "", val statusText: String = "",
    )

    fun techDispatchList(): List<DispatchRow> {
        val arr = J.list(api.get("/dispatch/my"))
        return arr.map {
            // num accepts both numbers and numeric strings, so a payableAmount of "12.5" becomes
            // 12.5, while "abc", null or a missing key all become 0.0.
            DispatchRow(
                id = J.str(it, "id"),
                tradeNo = J.str(it, "tradeNo"),
                status = J.str(it, "status"),
                serviceName = J.str(it, "serviceName"),
                address = J.str(it, "address"),
                amount = num(it.opt("payableAmount")),
                expectTime = J.str(it, "expectTime"),
                customerPhone = J.str(it, "contactPhone"),
                statusText = statusText(J.str(it, "status")),
            )
        }
    }

    fun techAccept(id: String): Boolean = runCatching {
        // The session's activeOrgId is sent as technicianId, and an empty string is sent when it
        // is null. Any exception from the post is caught, and the method returns false.
        api.post("/dispatch/$id/accept", JSONObject().put("technicianId", session.activeOrgId ?: ""))
        true
    }.getOrDefault(false)

    fun techStatus(id: String, status: String): Boolean = runCatching {
        api.post("/dispatch/$id/status", JSONObject().put("status", status))
        true
    }.getOrDefault(false)

    data class WalletSummary(val balance: Double = 0.0, val frozen: Double = 0.0, val total: Double = 0.0)

    /**
     * Returns an all-zero WalletSummary when J.obj finds no object in the reply.
     */
    fun techWallet(): WalletSummary {
        val env = api.get("/tech-wallet/summary")
        val obj = J.obj(env) ?: return WalletSummary()
        // availableBalance 缺失时回退 balance
        return WalletSummary(
            balance = num(obj.opt("availableBalance") ?: obj.opt("balance")),
            frozen = num(obj.opt("frozenBalance")),
            total = num(obj.opt("totalBalance")),
        )
    }

    data class ShiftRow(
        val id: String = "", val date: String = "",
        val slotStart: String = "", val slotEnd: String = "", val status: String = "",
    )

    fun techShifts(): List<ShiftRow> {
        val arr = J.list(api.get("/me/tech-shifts/my"))
        return arr.map {
            ShiftRow(
                id = J.str(it, "id"),
                date = J.str(it, "date"),
                slotStart = J.str(it, "slotStart"),
                slotEnd = J.str(it, "slotEnd"),
                status = J.str(it, "status"),
            )
        }
    }

    // ─────────────── 商家卡 ───────────────

    data class TodoRow(val id: String = "", val title: String = "", val count: Int = 0, val type: String = "")

    /**
     * 商家待办 —— /me/store-console/todos 返回：
     * { sections: [{key, title, count}], counts: {...} }
     */
    fun bizTodos(): List<TodoRow> {
        /**
         * Rows come from the sections array first, and the counts map is read only when that
         * produces nothing.
         */
        val env = api.get("/me/store-console/todos")
        val data = J.obj(env) ?: return emptyList()
        val out = mutableListOf<TodoRow>()
        data.optJSONArray("sections")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries in the array that are not objects are skipped rather than failing the
                // whole list.
                val s = arr.optJSONObject(i) ?: continue
                // The section key fills both id and type, so callers can match on either field.
                out += TodoRow(
                    id = J.str(s, "key"),
                    title = J.str(s, "title"),
                    count = s.optInt("count", 0),
                    type = J.str(s, "key"),
                )
            }
        }
        // 兜底：counts 中大于 0 的项
        if (out.isEmpty()) {
            // Each key in counts becomes its own id, title and type. For example, {"a":3,"b":0}
            // yields the single row ("a","a",3,"a"), because zero counts are dropped.
            data.optJSONObject("counts")?.let { c ->
                c.keys().forEach { k ->
                    val v = c.optInt(k, 0)
                    if (v > 0) out += TodoRow(k, k, v, k)
                }
            }
        }
        return out
    }

    // ─────────────── 商家 · 派单看板 ───────────────

    data class DispatchBoardRow(
        val id: String = "", val status: String = "", val statusText: String = "",
        val serviceName: String = "", val memberName: String = "",
        val techName: String = "", val address: String = "",
        val amount: Double = 0.0,
    )

    fun bizDispatch(scope: String = "all"): List<DispatchBoardRow> {
        /**
         * The scope is added to the query string exactly as given, and it defaults to "all".
         */
        val arr = J.list(api.get("/me/store-console/dispatch?scope=$scope"))
        return arr.map {
            // statusText falls back to phaseText when the statusText field is blank.
            DispatchBoardRow(
                id = J.str(it, "id"),
                status = J.str(it, "status"),
                statusText = J.str(it, "statusText").ifBlank { J.str(it, "phaseText") },
                serviceName = J.str(it, "serviceName"),
                memberName = J.str(it, "memberName"),
                techName = J.str(it, "techName"),
                address = J.str(it, "address"),
                amount = num(it.opt("payableAmount")),
            )
        }
    }

    /** 商家概览 */
    fun bizOverview(): JSONObject = J.obj(api.get("/me/store-console/overview")) ?: JSONObject()

    /** 商家核销 */
    fun bizRedeem(tradeNo: String): Boolean = runCatching {
        // The whole reply is ignored, and success means only that the post returned without
        // throwing.
        api.post("/me/workbench/redeem", JSONObject().put("tradeNo", tradeNo))
        true
    }.getOrDefault(false)

    // ─────────────── 技师卡 · 提现明细 ───────────────

    data class WithdrawRow(
        val id: String = "", val amount: Double = 0.0, val actualAmount: Double = 0.0,
        val feeAmount: Double = 0.0, val status: String = "",
        val accountType: String = "", val accountName: String = "",
        val createdAt: String = "", val rejectReason: String = "",
    )

    /** 提现明细 */
    fun techWithdrawals(): List<WithdrawRow> {
        // Missing numeric fields become 0.0 and missing text fields become whatever J.str yields,
        // so one incomplete row never drops the list.
        val arr = J.list(api.get("/tech-wallet/withdrawals"))
        return arr.map {
            WithdrawRow(
                id = J.str(it, "id"),
                amount = num(it.opt("amount")),
                actualAmount = num(it.opt("actualAmount")),
                feeAmount = num(it.opt("feeAmount")),
                status = J.str(it, "status"),
                accountType = J.str(it, "accountType"),
                accountName = J.str(it, "accountName"),
                createdAt = J.str(it, "createdAt"),
                rejectReason = J.str(it, "rejectReason"),
            )
        }
    }

    /** 申请提现 */
    fun techWithdraw(
        amount: Double, accountType: String, accountName: String, accountNo: String, bankName: String? = null,
    ): String {
        // The idempotency key joins the current milliseconds with a random number from 0 to 99999,
        // for example "u-<millis>-4821". A fresh key is made on every call, so two calls are two
        // separate requests. The account type is upper-cased and the account name and number are
        // trimmed before sending.
        val body = JSONObject()
            .put("amount", amount)
            .put("idempotencyKey", "u-${System.currentTimeMillis()}-${(Math.random() * 100000).toInt()}")
            .put("accountType", accountType.uppercase())
            .put("accountName", accountName.trim())
            .put("accountNo", accountNo.trim())
        // bankName is included only when it has non-blank text.
        if (!bankName.isNullOrBlank()) body.put("bankName", bankName.trim())
        val env = api.post("/tech-wallet/withdrawals", body)
        // Returns the id of the new withdrawal, or an empty string when the reply carries no
        // object.
        return J.obj(env)?.let { J.str(it, "id") } ?: ""
    }

    // ─────────────── 技师卡 · 班次上报 / 请假 ───────────────

    /** 上报班次 — slotStartIso 为 ISO 时间字符串 */
    fun techReportShift(orgId: String, slotStartIso: String): Boolean = runCatching {
        // Exactly one slot is sent, wrapped in the slots array together with the orgId.
        val slots = JSONArray().put(JSONObject().put("slotStart", slotStartIso))
        api.post("/me/tech-shifts/report", JSONObject().put("orgId", orgId).put("slots", slots))
        true
    }.getOrDefault(false)

    /**
     * Returns false on any exception, and true once the post returns.
     */
    fun techLeaveShift(shiftId: String, reason: String): Boolean = runCatching {
        api.post("/me/tech-shifts/$shiftId/leave", JSONObject().put("reason", reason))
        true
    }.getOrDefault(false)

    fun techDispatchStatus(id: String, status: String): Boolean = runCatching {
        api.post("/dispatch/$id/status", JSONObject().put("status", status))
        true
    }.getOrDefault(false)

    /** 工作台 · 订单 */
    data class BizOrderRow(
        val id: String = "", val tradeNo: String = "", val redeemCode: String = "",
        val statusText: String = "", val totalAmount: Double = 0.0,
        val memberName: String = "", val createdAtText: String = "",
    )

    fun bizOrders(): List<BizOrderRow> {
        // An empty list is returned both when the reply has no object and when that object has no
        // rows array.
        val obj = J.obj(api.get("/me/workbench/orders")) ?: return emptyList()
        val arr = obj.optJSONArray("rows") ?: return emptyList()
        val out = mutableListOf<BizOrderRow>()
        for (i in 0 until arr.length()) {
            // Rows that are not objects are skipped, so the output can be shorter than the array.
            val o = arr.optJSONObject(i) ?: continue
            out += BizOrderRow(
                id = J.str(o, "id"),
                tradeNo = J.str(o, "tradeNo"),
                redeemCode = J.str(o, "redeemCode"),
                statusText = J.str(o, "statusText"),
                totalAmount = num(o.opt("totalAmount")),
                memberName = J.str(o, "memberName"),
                createdAtText = J.str(o, "createdAtText"),
            )
        }
        return out
    }

    /** 按码核销 */
    fun bizRedeemByCode(code: String): String = runCatching {
        // The code is trimmed and sent as tradeNo to the same endpoint that bizRedeem uses.
        val env = api.post("/me/workbench/redeem", JSONObject().put("tradeNo", code.trim()))
        val obj = J.obj(env)
        // The amount from the reply is appended to the success text when the reply holds an
        // object. Any exception instead gives the fixed failure text "核销失败".
        if (obj == null) "核销成功" else "核销成功 ${J.str(obj, "amount")}"
    }.getOrDefault("核销失败")

    /** 团队总览（技师维度） */
    data class TechRosterRow(
        val userId: String = "", val name: String = "", val phone: String = "",
        val gradeText: String = "", val state: String = "", val stateText: String = "",
        val score: String = "",
    )

    fun bizTechRoster(): List<TechRosterRow> {
        // Returns empty when J.obj yields null, and otherwise builds the rows from J.list applied
        // to that object.
        val obj = J.obj(api.get("/me/store-console/techs/live")) ?: return emptyList()
        // score stays an empty string when the key is absent. When it is present it goes through
        // num, so 4 becomes "4.0" and a non-numeric value becomes "0.0".
        return J.list(obj).map {
            TechRosterRow(
                userId = J.str(it, "userId"),
                name = J.str(it, "name"),
                phone = J.str(it, "phone"),
                gradeText = J.str(it, "grade"),
                state = J.str(it, "state"),
                stateText = J.str(it, "stateText"),
                score = if (it.has("score")) num(it.opt("score")).toString() else "",
            )
        }
    }

    // ─────────────── 工具 ───────────────

    private fun num(v: Any?): Double = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /**
     * Several codes share one label: PENDING and ASSIGNED both show as 待接单, and SERVING and
     * EN_ROUTE both show as 服务中. Unknown codes are returned unchanged, so a new status shows its
     * raw code.
     */
    private fun statusText(s: String): String = when (s) {
        "PENDING", "ASSIGNED" -> "待接单"
        "ARRIVED" -> "已到达"
        "SERVING", "EN_ROUTE" -> "服务中"
        "DONE" -> "已完成"
        "CANCELLED" -> "已取消"
        else -> s
    }
}
