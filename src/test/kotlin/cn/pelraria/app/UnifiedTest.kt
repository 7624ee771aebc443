package cn.pelraria.app

import androidx.compose.ui.test.onNodeWithText
import cn.pelraria.app.data.UnifiedSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnifiedTest : AppHost() {
    @Test fun loginShowsMemberTabs() = ui {
        login("13800000001")
        waitText("首页")
        listOf("商城", "福利", "课程", "服务", "我的").forEach { waitText(it) }
        val s = UnifiedSession(app)
        assertNotNull(s.token)
        assertEquals("MEMBER", s.activeRole)
        waitText("张三")
    }
}
