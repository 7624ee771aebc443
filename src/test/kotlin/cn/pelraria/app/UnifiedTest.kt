/*
 * Tests of unified login and session storage: login, registration, identity switching between
 * member, technician and store-manager roles, logout, crash reporting and the encrypted token
 * store. session builds a new UnifiedSession on every access, so asserts see what a newly created
 * session reads rather than state held by one instance. Identity changes go through the server's
 * select-identity endpoint and replace the token. A refused change must leave role, org and token
 * untouched.
 */
package cn.pelraria.app

import android.content.Context
import android.util.Base64
import cn.pelraria.app.data.Session
import cn.pelraria.app.data.UnifiedSession
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedTest : AppHost() {
    private val session get() = UnifiedSession(app)

    @Test fun storedTokenGoesStraightToTheStoredRole() = ui {
        // With the session stored before launch, the app must open straight on the technician tabs
        // and skip login.
        session.apply { login("13800000002", "123456"); switchIdentity("TECHNICIAN", "s1", "技师", "示例之家·静安店") }
        launch(MainActivity::class.java)
        waitText("技师端 · 示例之家·静安店")
        listOf("派单", "收入", "排班", "学院").forEach { waitText(it) }
        assertFalse(has("手机号"))
    }

    @Test fun crashIsSavedShownOnceAndContinues() = ui {
        // PelrariaApp installed CrashGuard as the process-wide handler.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom-" + "x".repeat(9000)))
        val saved = File(app.filesDir, "last-crash.txt").readText()
        assertEquals(8000, saved.length)
        // The same text is kept both in a file and in a preference.
        assertEquals(saved, app.getSharedPreferences("pelraria_crash", Context.MODE_PRIVATE).getString("last", null))
        launch(MainActivity::class.java)
        waitText("上次启动异常")
        waitText("IllegalStateException: boom-", substring = true)
        tap("继续使用")
        waitText("手机号")
        // A second launch no longer shows the report, so it appears only once.
        launch(MainActivity::class.java)
        waitText("手机号")
        assertFalse(has("上次启动异常"))
    }

    @Test fun loginKeepsTokenInSecureStoreAndOpensMemberTabs() = ui {
        login("13800000001")
        listOf("首页", "商城", "福利", "课程", "服务", "我的").forEach { waitText(it) }
        waitText("会员端")
        val token = session.token!!
        assertEquals("MEMBER", session.activeRole)
        assertEquals("member", session.client)
        val raw = app.getSharedPreferences("pelraria_secure", Context.MODE_PRIVATE).getString("u_token", null)!!
        // The stored preference must not contain the token in plain text.
        assertFalse(raw.contains(token))
    }

    @Test fun wrongPasswordShowsServerMessageAndStays() = ui {
        login("13800000001", "wrong1")
        waitText("手机号或密码错误")
        assertTrue(has("登录"))
        assertNull(session.token)
    }

    @Test fun errorTextComesFromMessageArrayOrError() = ui {
        // Three canned replies in order: a message array joined with a full-width semicolon, an
        // error field shown as is, and an empty 401 body that falls back to a generic text with
        // the status code.
        localServer(400 to """{"message":["手机号格式不正确","密码过短"]}""", 403 to """{"error":"账号已冻结"}""", 401 to "") { url ->
            Session(app).baseUrl = url
            login("1", "x")
            waitText("手机号格式不正确；密码过短")
            tap("登录")
            waitText("账号已冻结")
            tap("登录")
            waitText("请求失败（HTTP 401）")
        }
    }

    @Test fun registerOpensMemberHome() = ui {
        launch(MainActivity::class.java)
        tap("没有账号？注册")
        type("手机号", "13900000009"); type("密码", "abcdef"); type("昵称", "小明")
        tap("注册")
        waitText("小明")
        waitText("首页")
        assertEquals("MEMBER", session.activeRole)
    }

    @Test fun registerWithTakenPhoneShowsMessage() = ui {
        launch(MainActivity::class.java)
        tap("没有账号？注册")
        type("手机号", "13800000001"); type("密码", "abcdef")
        tap("注册")
        waitText("该手机号已注册")
        // After a refused registration the form stays open and no token is kept.
        assertTrue(has("昵称"))
        assertNull(session.token)
    }

    @Test fun switchIdentityFromTopBarChangesTabsTitleAndToken() = ui {
        login("13800000002")
        waitText("首页")
        val before = session.token
        tap("身份")
        waitText("切换身份")
        waitText("会员")
        tap("技师")
        waitText("技师端 · 示例之家·静安店")
        listOf("派单", "收入", "排班", "学院").forEach { waitText(it) }
        assertEquals("TECHNICIAN", session.activeRole)
        assertEquals("s1", session.activeOrgId)
        // The switch issues a new token, and the request names org s1.
        assertNotEquals(before, session.token)
        assertEquals("s1", server.requests.last { it.path == "/auth/select-identity" }.body!!.getString("activeOrgId"))
    }

    @Test fun switchBetweenRolesOpeningOnTheSameTabRedraws() = ui {
        synchronized(server.db) {
            // Gives u2 a second staff role at s1 so that the switch offers 店长.
            record("users", "u2").getJSONArray("roles").put(org.json.JSONObject().put("role", "STORE_MANAGER").put("orgId", "s1"))
        }
        login("13800000002")
        switchTo("技师")
        waitText("我的派单")
        switchTo("店长")
        // Both roles open on their first tab, and the new role's content must replace the old one.
        waitText("派单看板"); waitText("待办")
    }

    @Test fun refusedSwitchFromMineShowsMessageAndChangesNothing() = ui {
        login("13800000002")
        tap("我的")
        tap("切换身份 / 门店")
        waitText("示例之家·静安店")
        // Roles are cleared after the list was shown, so the app offers a choice the server now
        // refuses.
        synchronized(server.db) { record("users", "u2").put("roles", JSONArray()) }
        val before = session.token
        tap("示例之家·静安店")
        waitText("无此身份")
        assertEquals(before, session.token)
        assertEquals("MEMBER", session.activeRole)
        assertNull(session.activeOrgId)
        tap("知道了")
        waitText("当前身份：会员")
    }

    @Test fun logoutClearsSessionAndShowsLogin() = ui {
        login("13800000001")
        tap("我的")
        tap("退出登录")
        waitText("手机号")
        assertNull(session.token)
    }

    @Test fun bottomBarOpensEachTabOfTheRole() = ui {
        login("13800000001")
        mapOf("商城" to "全部商品", "福利" to "可兑换福利", "课程" to "课程中心", "服务" to "我的订单", "首页" to "全城门店")
            .forEach { (tab, title) -> tap(tab); waitText(title) }
    }

    @Test fun secureStoreReadsOtherVersionAsLoggedOut() = ui {
        session.login("13800000001", "123456")
        val sp = app.getSharedPreferences("pelraria_secure", Context.MODE_PRIVATE)
        // Changes the first byte of the stored blob. An unknown format must read as no token, and
        // the app must return to login.
        val packed = Base64.decode(sp.getString("u_token", null), Base64.NO_WRAP).also { it[0] = 2 }
        // commit() writes synchronously, so the next read sees the change.
        sp.edit().putString("u_token", Base64.encodeToString(packed, Base64.NO_WRAP)).commit()
        assertNull(session.token)
        launch(MainActivity::class.java)
        waitText("手机号")
    }
}
