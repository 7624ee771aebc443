/*
 * Turns ApiClient responses into the app's data classes. Each public method makes one GET or POST
 * to a fixed path, reads fields from the returned JSON with fallback values, and maps list
 * responses item by item. The single-object reads return a default-constructed result when J.obj
 * gives null or, in healthOverview, when the response is not a JSONObject. login throws
 * ApiException instead. The write calls enroll and exchange share okMessage to build a user-facing
 * message. catalog, courses and welfare share stripHtml to flatten HTML descriptions. No state is
 * held besides the api client.
 */
package cn.pelraria.app.data

import org.json.JSONObject

/**
 * 数据仓库 —— 把接口返回的 JSON 转成领域对象。
 * 字段用 J 的安全取值，缺失的字段取默认值。
 */
class Repo(private val api: ApiClient) {

    /**
     * Posts the credentials and returns the access token paired with the member parsed from the
     * same reply. It throws ApiException with code 0 when J.obj gives null or the token is blank,
     * so callers never receive an empty token.
     */
    fun login(phone: String, password: String): Pair<String, MemberSummary> {
        val res = api.post(
            "/auth/member-login",
            JSONObject().put("phone", phone).put("password", password),
        )
        val o = J.obj(res) ?: throw ApiException(0, "返回格式异常")
        val token = J.str(o, "access_token")
        if (token.isBlank()) throw ApiException(0, "服务端未返回令牌")
        val memberJ = o.optJSONObject("member")
        val member = MemberSummary(
            id = J.str(memberJ, "id"),
            name = J.str(memberJ, "name", "会员"),
            phone = J.str(memberJ, "phone"),
        )
        return token to member
    }

    fun me(): MemberSummary {
        val o = J.obj(api.get("/me")) ?: return MemberSummary()
        val m = o.optJSONObject("member")
        val acct = o.optJSONObject("account")
        val levels = J.list(o.opt("levels"))
        // Only the first levels entry is used. It tries the keys level, then name, then code,
        // moving on whenever a lookup gives null. With no entries or no matching key the level
        // text is empty.
        val levelTxt = levels.firstOrNull()?.let {
            J.optStr(it, "level") ?: J.optStr(it, "name") ?: J.optStr(it, "code")
        } ?: ""
        return MemberSummary(
            id = J.str(m, "id"),
            name = J.str(m, "name", "会员"),
            phone = J.str(m, "phone"),
            balance = J.num(acct, "consumptionBalance", 0.0),
            points = J.num(acct, "points", 0.0),
            levelText = levelTxt,
        )
    }

    fun stores(): List<Store> =
        J.list(api.get("/me/stores")).map {
            Store(
                id = J.str(it, "id"),
                name = J.str(it, "name", "未命名门店"),
                address = J.str(it, "address", "地址未填写"),
                phone = J.str(it, "phone"),
            )
        }

    /** 门店名片聚合详情：门店信息 + 项目服务 + 技师 + 评价 + 评分汇总 */
    fun storeDetail(storeId: String): StoreDetail {
        // Returns an empty StoreDetail when J.obj gives null, before any nested list is read.
        val o = J.obj(api.get("/me/stores/$storeId/detail")) ?: return StoreDetail()
        return StoreDetail(
            id = J.str(o, "id"),
            name = J.str(o, "name", "未命名门店"),
            address = J.str(o, "address", "地址未填写"),
            products = J.list(o.opt("products")).map {
                StoreProduct(
                    id = J.str(it, "id"),
                    name = J.str(it, "name", "未命名项目"),
                    price = J.num(it, "price", 0.0),
                    type = J.str(it, "type"),
                    coverUrl = J.optStr(it, "coverUrl"),
                    desc = J.str(it, "description"),
                )
            },
            technicians = J.list(o.opt("technicians")).map {
                Technician(
                    userId = J.str(it, "userId"),
                    name = J.str(it, "name", "技师"),
                    grade = J.str(it, "grade"),
                    workHours = J.num(it, "workHours", 0.0),
                    certified = J.bool(it, "certified"),
                )
            },
            reviews = J.list(o.opt("reviews")).map {
                ReviewLite(
                    rating = J.int(it, "rating", 0),
                    content = J.str(it, "content"),
                    createdAt = J.str(it, "createdAt"),
                )
            },
            avgRating = o.optJSONObject("stats")?.let {
                // A missing stats object, a missing avgRating or JSON null all display as a dash.
                // Any other value is shown through toString, so 4.5 becomes "4.5" with no rounding
                // or formatting.
                val v = it.opt("avgRating"); if (v == null || v == JSONObject.NULL) "—" else v.toString()
            } ?: "—",
            reviewCount = J.int(o.optJSONObject("stats"), "reviewCount", 0),
        )
    }

    /** 聚合全部门店项目 */
    fun catalog(): List<CatalogProduct> =
        J.list(api.get("/me/products")).map {
            CatalogProduct(
                id = J.str(it, "id"),
                name = J.str(it, "name", "未命名商品"),
                price = J.num(it, "price", 0.0),
                type = J.str(it, "type"),
                coverUrl = J.optStr(it, "coverUrl"),
                // 接口描述是 HTML，去标签成纯文本
                desc = stripHtml(J.str(it, "description")),
                storeId = J.str(it, "storeId"),
            )
        }

    fun courses(): List<Course> =
        J.list(api.get("/me/courses/available")).map {
            // The name lookup is evaluated first as the default for title. A course with a title
            // uses it, one with only name gets that name, and one with neither gets the
            // placeholder.
            Course(
                id = J.str(it, "id"),
                title = J.str(it, "title", J.str(it, "name", "未命名课程")),
                coverUrl = J.optStr(it, "coverUrl"),
                desc = stripHtml(J.str(it, "description")),
                price = J.num(it, "price", 0.0),
                durationSeconds = J.int(it, "durationSeconds", 0),
            )
        }

    /**
     * Sends the course id and turns the reply into a message through okMessage, which throws when
     * the reply reports ok as false.
     */
    fun enroll(courseId: String): String {
        val r = api.post("/me/courses/enroll", JSONObject().put("courseId", courseId))
        return okMessage(r, "报名成功")
    }

    fun welfare(): List<Welfare> =
        J.list(api.get("/me/welfare")).map {
            // 每项可能是 {item:{...}, canExchange, reason}，没有 item 时直接用该项
            val item = it.optJSONObject("item") ?: it
            // canExchange and reason are read from the outer entry, not from item. canExchange
            // defaults to true, so a bare item without the wrapper is treated as exchangeable.
            Welfare(
                id = J.str(item, "id"),
                name = J.str(item, "name", "未命名福利"),
                pointsPrice = J.int(item, "pointsPrice", 0),
                stockQty = J.int(item, "stockQty", 0),
                coverUrl = J.optStr(item, "coverUrl"),
                desc = stripHtml(J.str(item, "description")),
                canExchange = J.bool(it, "canExchange", true),
                reason = J.str(it, "reason"),
            )
        }

    /**
     * Posts an empty JSON body to the item's exchange path, and the result message follows the
     * okMessage rules.
     */
    fun exchange(itemId: String): String {
        val r = api.post("/me/welfare/$itemId/exchange", JSONObject())
        return okMessage(r, "兑换成功")
    }

    fun orders(): List<OrderRow> =
        J.list(api.get("/me/orders")).map {
            // amount prefers totalAmount and uses amount only as its fallback, ending at 0.0 when
            // neither is given.
            OrderRow(
                id = J.str(it, "id"),
                tradeNo = J.str(it, "tradeNo"),
                amount = J.num(it, "totalAmount", J.num(it, "amount", 0.0)),
                status = J.str(it, "status"),
                type = J.str(it, "type"),
                createdAt = J.str(it, "createdAt"),
            )
        }

    fun fulfillments(): List<Fulfillment> =
        J.list(api.get("/me/fulfillments")).map {
            Fulfillment(
                id = J.str(it, "id"),
                tradeNo = J.str(it, "tradeNo"),
                stepText = J.str(it, "stepText"),
                statusText = J.str(it, "statusText"),
                amount = J.num(it, "amount", 0.0),
                itemNames = J.str(it, "itemNames"),
                redeemCode = J.str(it, "redeemCode"),
                expectedAt = J.str(it, "expectedAt"),
            )
        }

    fun distribution(): DistributionSummary {
        val o = J.obj(api.get("/me/distribution")) ?: return DistributionSummary()
        val relations = o.optJSONObject("relation")
        // The referrer object sits inside relation, and either may be absent.
        val rel = relations?.optJSONObject("referrer")
        // referrerName falls back from referrer.name to relation.referrerId, so the raw id shows
        // when no name is given.
        return DistributionSummary(
            referrerName = J.str(rel, "name", J.str(relations, "referrerId")),
            downlineCount = J.int(o, "downlineCount", 0),
            commissionTotal = J.num(o, "commissionTotal", 0.0),
            relationId = J.str(relations, "id"),
        )
    }

    fun healthOverview(): HealthOverview {
        val o = api.get("/me/health/overview")
        // A non-object response is swapped for a marker object carrying __arr, which the next line
        // turns into an empty HealthOverview. A real object that happens to hold a non-empty __arr
        // string takes the same path.
        val obj = if (o is JSONObject) o else JSONObject().put("__arr", "1")
        if (obj.optString("__arr").isNotEmpty()) return HealthOverview()
        // 摘要优先取 summary，缺省用 text
        val summary = J.str(obj, "summary", J.str(obj, "text"))
        // Only the number of metrics is kept, not their contents.
        val metrics = J.list(obj.opt("metrics"))
        return HealthOverview(text = summary, metricCount = metrics.size)
    }

    fun unreadCount(): Int {
        val o = api.get("/me/messages/unread")
        // Prefers count, then unread, then 0. Any response that is not a JSONObject gives 0.
        return if (o is JSONObject) J.int(o, "count", J.int(o, "unread", 0)) else 0
    }

    // ── 内部工具 ──
    private fun okMessage(res: Any?, fallback: String): String {
        // Replies that are not a JSONObject, including null, go straight to the fallback.
        if (res is JSONObject) {
            // Failure needs an ok field that is present and reads false. The thrown ApiException
            // has code 0 and takes the reply's message or a generic text.
            if (res.opt("ok") != null && !J.bool(res, "ok", true)) {
                throw ApiException(0, J.str(res, "message", "操作未成功"))
            }
            val m = J.str(res, "message", fallback)
            // A blank message also falls back, so {"ok":true,"message":""} returns the caller's
            // fallback text.
            return if (m.isNotBlank()) m else fallback
        }
        return fallback
    }

    private fun stripHtml(html: String): String {
        if (html.isBlank()) return ""
        // The order of steps matters. br and closing p, div and li tags become newlines before the
        // generic tag removal would erase them. Entities are decoded after tags are gone, so an
        // escaped &lt;b&gt; survives as literal text. Runs of non-newline whitespace shrink to one
        // space and repeated newlines to one. For "<p>a</p><p>b</p>" the steps give "a\nb\n", and
        // trim leaves "a\nb".
        return html
            .replace(Regex("<br\\s*/?>"), "\n")
            .replace(Regex("</(p|div|li)>"), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace(Regex("[ \\t\\x0B\\f\\r]+"), " ")
            .replace(Regex("\\n{2,}"), "\n")
            .trim()
    }
}
