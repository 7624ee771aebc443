/*
 * Compose UI tests of the technician screens against AppHost's server: the dispatch list actions,
 * the wallet with its withdrawals, and shift reporting. Each test logs in through tech() and
 * drives the UI with AppHost helpers. It then checks both the screen and the server side, reading
 * POST bodies from server.requests and resulting statuses from server.db. server.db is locked
 * whenever the test reads or edits it, since the server uses it from other threads. Edits made
 * mid-test act as changes made elsewhere and appear only once the app reloads.
 */
package cn.pelraria.app

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: 李四 (13800000002) as 技师 of s1 — 派单, 收入, 排班. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TechTest : AppHost() {
    private fun ComposeUiTest.tech() { login("13800000002"); switchTo("技师") }
    /**
     * Orders are found on screen by this trade-number text, not by id.
     */
    private fun no(trade: String) = "单号 $trade"
    private fun posts(path: String) = server.requests.filter { it.method == "POST" && it.path == path }
    /**
     * Returns the live row object, so a put on it changes the server's data. A missing id throws
     * NoSuchElementException.
     */
    private fun row(name: String, id: String) = synchronized(server.db) {
        server.db.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }
    }
    /**
     * JVM monitors are reentrant, so taking the lock again inside row cannot deadlock.
     */
    private fun status(name: String, id: String) = synchronized(server.db) { row(name, id).getString("status") }
    /**
     * True when a clickable node with the label is a sibling of the order's trade-number text,
     * meaning the button belongs to that order's card.
     */
    private fun ComposeUiTest.buttonIn(trade: String, label: String) =
        onAllNodes(hasText(label) and hasClickAction() and hasAnySibling(hasText(no(trade)))).fetchSemanticsNodes().isNotEmpty()

    // ───── T1 派单 ─────

    @Test fun dispatchListAcceptAndRefresh() = ui {
        tech()
        waitBeside(no("T202612010001"), "待接单"); waitBeside(no("T202612030002"), "服务中")
        waitBeside(no("T202611250003"), "已完成"); waitBeside(no("T202612100011"), "待接单")
        // ASSIGNED and PENDING orders both offer 接单, while a finished one does not.
        assertTrue(buttonIn("T202612010001", "接单") && buttonIn("T202612100011", "接单"))
        assertFalse(buttonIn("T202611250003", "接单"))
        press("接单", beside = no("T202612100011"))             // PENDING accepts too
        waitBeside(no("T202612100011"), "确认到达")
        // Accepting moves d4 to EN_ROUTE on the server with exactly one accept request.
        assertEquals("EN_ROUTE", status("dispatch", "d4"))
        assertEquals(1, posts("/dispatch/d4/accept").size)
        synchronized(server.db) { row("dispatch", "d3").put("status", "ASSIGNED") }   // reassigned elsewhere
        press("刷新")
        // The edit shows only after 刷新 reloads the list, and d3 then offers 接单 again.
        waitBeside(no("T202611250003"), "接单")
    }

    @Test fun assignedWalksToDone() = ui {
        tech()
        val d1 = no("T202612010001")
        // Each step presses the current action, then waits for the next action and the status
        // word. EN_ROUTE and SERVING both read 服务中.
        for ((tap, word, next) in listOf(Triple("接单", "服务中", "确认到达"), Triple("确认到达", "已到达", "开始服务"),
                Triple("开始服务", "服务中", "完成服务"))) {
            press(tap, beside = d1); waitBeside(d1, next); waitBeside(d1, word)
        }
        press("完成服务", beside = d1); waitBeside(d1, "已完成")
        assertEquals("DONE", status("dispatch", "d1"))
        // Accept has its own endpoint, so only the three later steps post to status, in this
        // order.
        assertEquals(listOf("ARRIVED", "SERVING", "DONE"), posts("/dispatch/d1/status").map { it.body!!.getString("status") })
        // A DONE card keeps no clickable node at all.
        assertFalse(onAllNodes(hasClickAction() and hasAnySibling(hasText(d1))).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun refusedStepLeavesStatus() = ui {
        tech()
        waitBeside(no("T202612030002"), "确认到达")
        synchronized(server.db) { row("dispatch", "d2").put("status", "CANCELLED") }  // the store cancels it meanwhile
        // The app sends the step once. After the server refuses it, the row shows the server's 已取消
        // instead of assuming the step went through.
        press("确认到达", beside = no("T202612030002"))
        waitBeside(no("T202612030002"), "已取消")
        assertEquals(1, posts("/dispatch/d2/status").size)
        assertEquals("CANCELLED", status("dispatch", "d2"))
        assertFalse(buttonIn("T202612030002", "确认到达"))
    }

    @Test fun statusWordForEachCode() = ui {
        // linkedMapOf keeps the rows in insertion order. PAUSED has no word of its own and must
        // show its raw code.
        val words = linkedMapOf("PENDING" to "待接单", "ASSIGNED" to "待接单", "ARRIVED" to "已到达", "SERVING" to "服务中",
            "EN_ROUTE" to "服务中", "DONE" to "已完成", "CANCELLED" to "已取消", "PAUSED" to "PAUSED")
        synchronized(server.db) {
            // d1 is serialised first so that each JSONObject(d1) below is an independent copy.
            val d1 = row("dispatch", "d1").toString()
            // Replaces the whole dispatch array, so only these eight rows exist, each with its own
            // id and trade number.
            server.db.put("dispatch", JSONArray(words.keys.map { JSONObject(d1).put("id", "x$it").put("tradeNo", "X$it").put("status", it) }))
        }
        tech()
        words.forEach { (code, word) -> waitBeside(no("X$code"), word) }
    }

    // ───── T2 收入 ─────

    @Test fun withdrawReachesServerAndReloads() = ui {
        tech(); tap("收入")
        // Seeded wallet: 860 available and 100 frozen.
        waitText("¥860.00"); waitText("冻结 ¥100.00", substring = true)
        waitText("驳回：收款账户名与实名不符")
        tap("申请提现"); press("支付宝")
        type("提现金额 ¥", "120"); type("收款人", "李四"); type("支付宝账号", "lisi@alipay")
        press("确认申请")
        waitText("提现申请已提交")
        // The 120 moves from available to frozen: 860 − 120 = 740 and 100 + 120 = 220, visible
        // only after the wallet reloads.
        waitText("¥740.00"); waitText("冻结 ¥220.00", substring = true)   // wallet reloaded
        waitText("¥120.00")                                                // records reloaded
        val body = posts("/tech-wallet/withdrawals").single().body!!
        assertEquals(120.0, body.getDouble("amount"), 0.0)
        // accountType ALIPAY comes from the option pressed above, not from a typed field.
        assertEquals(listOf("ALIPAY", "李四", "lisi@alipay"), listOf("accountType", "accountName", "accountNo").map { body.getString(it) })
    }

    @Test fun withdrawRefusals() = ui {
        tech(); tap("收入"); waitText("¥860.00")
        tap("申请提现"); type("收款人", "李四"); type("微信号", "wx_lisi")
        // Both a non-numeric amount and zero are refused locally. The assert below shows that only
        // the 5000 request ever reached the server.
        for (bad in listOf("abc", "0")) {
            type("提现金额 ¥", bad); press("确认申请"); waitText("请输入有效提现金额")
        }
        type("提现金额 ¥", "5000"); press("确认申请")
        waitText("可提现余额不足")                                          // the server's message
        assertEquals(listOf(5000.0), posts("/tech-wallet/withdrawals").map { it.body!!.getDouble("amount") })
        // After a refusal the balance is unchanged and the form stays open.
        assertTrue(has("¥860.00") && has("确认申请"))
    }

    @Test fun walletFallsBackToBalance() = ui {
        synchronized(server.db) {
            // Without availableBalance the app must show balance instead. frozenBalance is stored
            // as an integer here, yet it still shows two decimals (7 → ¥7.00).
            record("users", "u2").getJSONObject("wallet").apply { remove("availableBalance"); put("balance", 432.5); put("frozenBalance", 7) }
        }
        tech(); tap("收入")
        waitText("¥432.50"); waitText("冻结 ¥7.00", substring = true)
    }

    // ───── T3 排班 ─────

    @Test fun shiftsReportAndCancel() = ui {
        tech(); tap("排班")
        waitBeside("2026-12-20 09:00-10:00", "状态 CONFIRMED"); waitBeside("2026-12-19 14:00-15:00", "状态 LEAVE")
        // Cancelling posts to leave and turns the shift into LEAVE instead of removing it.
        press("取消", beside = "2026-12-20 09:00-10:00")
        waitBeside("2026-12-20 09:00-10:00", "状态 LEAVE")
        assertEquals(1, posts("/me/tech-shifts/sh1/leave").size)
        assertEquals("LEAVE", status("shifts", "sh1"))
        // A single-digit hour is padded: 9 becomes 09:00-10:00, a one-hour slot.
        press("报班"); type("日期 YYYY-MM-DD", "2026-12-22"); type("开始小时 HH", "9"); press("提交报班")
        waitBeside("2026-12-22 09:00-10:00", "状态 CONFIRMED")
        val body = posts("/me/tech-shifts/report").single().body!!
        assertEquals("s1", body.getString("orgId"))
        // The slot start is sent as a local time carrying a +08:00 offset.
        assertEquals("2026-12-22T09:00:00+08:00", body.getJSONArray("slots").getJSONObject(0).getString("slotStart"))
    }

    @Test fun refusedReportShowsFailure() = ui {
        tech(); tap("排班"); waitText("2026-12-20 09:00-10:00")
        press("报班"); type("日期 YYYY-MM-DD", "2026-12-20"); type("开始小时 HH", "09"); press("提交报班")  // slot already held
        waitText("报班失败(", substring = true)
        assertEquals(1, posts("/me/tech-shifts/report").size)
        assertTrue(has("提交报班"))                                           // the form stays for a retry
        // The shift table still has 3 rows, so the refused report left nothing behind.
        assertEquals(3, synchronized(server.db) { server.db.getJSONArray("shifts").length() })
    }
}
