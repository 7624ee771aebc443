/*
 * UI tests for the store-manager workbench. Each test logs in through MainActivity, switches
 * identity to manager at a store, and then checks the dispatch board, redeeming, to-do, roster,
 * overview and income tabs. Results are checked against both the screen and the test server.
 * Helpers read the server's request log and its records, taking the database lock because the
 * server thread writes to it.
 */
package cn.pelraria.app

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 8: 王五 (13800000003) as 店长 of s1 (and of s2, whose 待办 has no sections). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BizTest : AppHost() {
    private fun ComposeUiTest.manager(store: String = "示例之家·静安店") { login("13800000003"); switchTo("店长", store) }
    /**
     * Lists the trade number of every redeem request in the order sent, refused ones included.
     */
    private fun redeems() = server.requests.filter { it.path == "/me/workbench/redeem" }.map { it.body!!.getString("tradeNo") }
    private fun order(id: String) = synchronized(server.db) {
        server.db.getJSONArray("orders").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }
    }

    // ───── B1 派单 + 核销 ─────

    @Test fun boardAndRedeem() = ui {
        // The board waits for both a technician-assigned dispatch and an unassigned one.
        manager()
        waitText("会员 张三 · 技师 李四")
        waitText("待接单 · ¥198.00"); waitText("在途 · ¥128.00")
        waitText("会员 王五 · 技师 未指派"); waitText("待指派技师 · ¥128.00")   // no statusText sent: phaseText shows
        assertFalse(has("精油开背 60 分钟"))                                  // s2's dispatch stays out
        type("核销码", "RC1001"); press("核销")
        waitText("核销成功")
        // After a successful redeem the field is emptied, so the code no longer appears anywhere
        // on screen.
        assertFalse(has("RC1001"))                                            // the field cleared
        assertEquals(listOf("RC1001"), redeems())
        assertTrue(order("o1").getBoolean("redeemed"))
    }

    @Test fun redeemRefusalsKeepTheCode() = ui {
        manager(); waitText("派单看板")
        type("核销码", "NOPE1"); press("核销")
        // A refused code stays in the field so it can be corrected.
        waitText("核销失败"); assertTrue(has("NOPE1"))
        type("核销码", "RC1002"); press("核销"); waitText("核销成功")
        val at = order("o2").getString("redeemedAt")
        type("核销码", "RC1002"); press("核销")                                // the same code again
        // Repeating a code that was already redeemed is refused, and the code again stays in the
        // field.
        waitText("核销失败"); assertTrue(has("RC1002"))
        assertEquals(listOf("NOPE1", "RC1002", "RC1002"), redeems())
        // The unchanged redeemedAt shows that the repeated request did not update the order a
        // second time.
        assertEquals(at, order("o2").getString("redeemedAt"))
    }

    // ───── B2 待办 ─────

    @Test fun todoSectionsWithCounts() = ui {
        manager(); tap("待办")
        // Each count has to appear in the same row as its section label.
        waitBeside("待接单派单", "3"); waitBeside("待核销订单", "3"); waitBeside("待确认排班", "1")
    }

    @Test fun todoFallsBackToCounts() = ui {
        manager("示例之家·徐汇店"); tap("待办")                               // s2 answers counts only
        // This store answers with raw count keys only, so those keys appear as the row labels.
        waitBeside("pendingDispatch", "1"); waitBeside("toRedeem", "1")
        assertFalse(has("pendingShifts"))                                     // zero counts are left out
        assertFalse(has("待接单派单"))
    }

    // ───── B3 技师, B4 概览, B5 收入 ─────

    @Test fun rosterFromWrappedItems() = ui {
        manager(); tap("技师")
        // The phone number and the working status are each matched within the card of the same
        // technician.
        waitBeside("李四 · 高级技师", "13800000002"); waitBeside("李四 · 高级技师", "服务中")
        waitBeside("赵六 · 中级技师", "13800000004"); waitBeside("赵六 · 中级技师", "空闲")
        assertFalse(has("孙七", substring = true))                            // s2's technician
    }

    @Test fun overviewAsIndentedJson() = ui {
        manager(); tap("概览")
        // The overview is shown as JSON indented by two spaces, so the match includes the newlines
        // and spaces.
        waitText("{\n  \"storeId\": \"s1\",\n  \"storeName\": \"示例之家·静安店\",", substring = true)
        waitText("\n  \"dispatch\": {\n    \"total\": 5,", substring = true)
    }

    @Test fun incomeIsAStaticNote() = ui {
        manager(); waitText("会员 张三 · 技师 李四")
        val before = server.requests.size
        tap("收入")
        waitText("需门店后台 JWT", substring = true)
        // The short sleep gives any request the income tab might send time to arrive before the
        // request count is compared.
        Thread.sleep(300); waitForIdle()
        assertEquals(before, server.requests.size)
    }
}
