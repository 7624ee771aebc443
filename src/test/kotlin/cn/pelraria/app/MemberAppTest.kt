/*
 * Tests for MemberActivity on its own. They cover member login through its screen, error messages
 * from the server and from a reply without a token, saving a custom API address, and the Mine and
 * Settings flow with a connection test, going back, and logging out. Checks read Session's stored
 * fields, the app's preferences and the server's request log.
 */
package cn.pelraria.app

import android.content.Context
import cn.pelraria.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The member-only app: MemberActivity with LoginScreen, the Tab bar, MineScreen and SettingsScreen. */
@RunWith(RobolectricTestRunner::class)
class MemberAppTest : AppHost() {
    /**
     * Builds a new Session on each access, so every assertion reads through a fresh instance.
     */
    private val session get() = Session(app)

    private fun androidx.compose.ui.test.ComposeUiTest.memberLogin(password: String = "123456") {
        launch(MemberActivity::class.java)
        type("手机号", "13800000001"); type("密码", password)
        // This screen's button label has a space between its two characters, unlike the unified
        // login's button.
        tap("登 录")
    }

    @Test fun loginKeepsMemberAndOpensTabs() = ui {
        memberLogin()
        listOf("首页", "商城", "福利", "课程", "服务", "我的").forEach { waitText(it) }
        waitText("张三")
        assertEquals("张三", session.memberName)
        assertEquals("u1", session.memberId)
        assertEquals("13800000001", session.lastPhone)
        // The last profile request must carry the token that was just stored.
        assertEquals(session.token, server.requests.last { it.path == "/me" }.token)
    }

    @Test fun wrongPasswordShowsServerMessage() = ui {
        memberLogin("nope12")
        waitText("手机号或密码错误")
        // A refused login leaves no token stored.
        assertNull(session.token)
    }

    @Test fun statusZeroFailureAddsAddressHint() = ui {
        // A 200 reply with an empty JSON object carries no token, which must produce the hint to
        // check the server address.
        localServer(200 to "{}") { url ->
            session.baseUrl = url
            memberLogin()
            waitText("服务端未返回令牌（请检查服务器地址）")
        }
    }

    @Test fun savedAddressIsNormalisedAndCustom() = ui {
        launch(MemberActivity::class.java)
        tap("接口地址设置")
        // The input has surrounding spaces, no scheme and a trailing slash. The saved value must
        // still equal server.url exactly.
        type("接口地址", "  ${server.url.removePrefix("http://")}/  ")
        tap("保存地址")
        assertEquals(server.url, session.baseUrl)
        assertTrue(app.getSharedPreferences("pelraria_app", Context.MODE_PRIVATE).getBoolean("base_custom", false))
    }

    @Test fun mineSettingsTestConnectionBackAndLogout() = ui {
        memberLogin()
        tap("我的")
        waitText("金卡会员"); waitText("¥ 368.50"); waitText("健康指标数"); waitText("未读消息")
        tap("设置")
        tap("测试连接")
        waitText("连接正常")
        // A stale token makes the server answer 401, which is still reported as reachable, along
        // with the status code.
        session.token = "stale"
        tap("测试连接")
        waitText("服务可达（HTTP 401）")
        tap("返回")
        waitText("我的数据")
        tap("设置")
        tap("退出登录")
        waitText("登 录")
        assertNull(session.token); assertNull(session.memberName)
        // Logging out clears the token and member name but keeps the last phone number.
        assertEquals("13800000001", session.lastPhone)
    }
}
