/*
 * Tests for the member tabs, reached through MainActivity's unified login. They cover home with
 * store detail, the mall, welfare exchange, courses, orders, the Mine tab, and fallbacks when the
 * server leaves out fields. Some tests change the server's records under its lock before or during
 * the UI steps. Toast text is read through ShadowToast.
 */
package cn.pelraria.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import cn.pelraria.app.data.UnifiedSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Member tabs, reached through MainActivity's unified login. */
@RunWith(RobolectricTestRunner::class)
class MemberTest : AppHost() {
    /**
     * Reads the member's points from the server record under the database lock.
     */
    private fun points() = synchronized(server.db) { record("users", "u1").getInt("points") }

    @Test fun homeShowsCardServicesStoresAndOpensStoreDetail() = ui {
        login("13800000001")
        waitText("13800000001 · 金卡会员"); waitText("¥368.50"); waitText("1200")
        waitText("核销码 RC1001")
        tap("示例之家·静安店")
        waitText("评分 4.3"); waitText("3 条评价")
        waitText("肩颈理疗 45 分钟"); waitText("李四"); waitText("已认证"); waitText("性价比高。")
        tap("返回列表")
        waitText("全城门店")
        val token = UnifiedSession(app).token
        // Every request under /me must carry the token held by UnifiedSession.
        assertTrue(server.requests.filter { it.path.startsWith("/me") }.all { it.token == token })
    }

    @Test fun storeWithoutReviewsShowsDashRating() = ui {
        login("13800000001")
        waitText("13800000001 · 金卡会员"); waitText("核销码 RC1001")   // the sections above the stores have loaded
        tap("示例之家·徐汇店")
        // A store with no reviews shows a dash for the rating, a zero count and the empty hint.
        waitText("评分 —"); waitText("0 条评价"); waitText("暂无评价")
    }

    @Test fun mallShowsProductsWithHtmlStripped() = ui {
        login("13800000001")
        tap("商城")
        waitText("艾草足浴包"); waitText("¥39.90")
        waitText("经典全身推拿，舒筋活络。\n时长 60 分钟")
        // No raw paragraph tag may remain in any product text.
        assertFalse(has("<p>", substring = true))
    }

    @Test fun welfareExchangeTakesPointsAndRefusalsShowReasons() = ui {
        login("13800000001")
        tap("福利")
        waitText("可用积分 1200"); waitText("积分不足"); waitText("库存不足")
        val buttons = onAllNodesWithText("兑换")
        // The buttons follow list order. The first is enabled, and the other two are disabled
        // because of too few points and no stock.
        buttons[0].assertIsEnabled(); buttons[1].assertIsNotEnabled(); buttons[2].assertIsNotEnabled()
        tap("兑换")
        // An exchange costing 200 takes the shown points from 1200 to 1000 and the stock down to
        // 9.
        waitText("可用积分 1000")
        assertEquals("兑换成功，已扣 200 积分", ShadowToast.getTextOfLatestToast())
        waitText("库存 9")
        // Stock is set to zero on the server while the screen still offers the exchange, so the
        // refusal has to come from the server.
        synchronized(server.db) { record("welfare", "w1").put("stockQty", 0) }
        onAllNodesWithText("兑换")[0].assertIsEnabled()
        tap("兑换")
        waitUntil(timeoutMillis = 8_000) { ShadowToast.getTextOfLatestToast() == "库存不足" }
        // The refused exchange leaves the member's points at 1000.
        assertEquals(1000, points())
    }

    @Test fun coursesEnrolOnceThenRefuse() = ui {
        login("13800000001")
        tap("课程")
        waitText("免费"); waitText("¥99.00"); waitText("时长 90 分")
        tap("立即报名")
        waitUntil(timeoutMillis = 8_000) { ShadowToast.getTextOfLatestToast() == "报名成功" }
        tap("立即报名")
        // Enrolling in the same course a second time is refused, and the server's reason is shown.
        waitUntil(timeoutMillis = 8_000) { ShadowToast.getTextOfLatestToast() == "已报名该课程" }
    }

    @Test fun ordersShowStatusWordsAndFulfillments() = ui {
        login("13800000001")
        tap("服务")
        // Each order status code must appear as a word.
        listOf("已支付", "已完成", "待支付", "已取消", "已退款").forEach { waitText(it) }
        tap("履约单")
        waitText("服务履约"); waitText("核销码 RC2001")
    }

    @Test fun mineShowsIdentityStoreActionsAndVersion() = ui {
        login("13800000001")
        tap("我的")
        listOf("当前身份：会员", "切换身份 / 门店", "退出登录", "当前版本 v1.0.2").forEach { waitText(it) }
    }

    @Test fun missingFieldsFallBack() = ui {
        synchronized(server.db) {
            // The user record gets a levels array in place of its level text, and the order gets
            // `amount` in place of `totalAmount`. The screens must still show the level and the
            // money from these fields.
            record("users", "u1").put("levels", org.json.JSONArray().put(org.json.JSONObject().put("name", "银卡")))
            record("orders", "o1").apply { remove("totalAmount"); put("amount", 55.5) }
        }
        login("13800000001")
        waitText("13800000001 · 银卡")
        tap("服务")
        waitText("¥55.50")
    }
}
