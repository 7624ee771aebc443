/*
 * Launching MainActivity in a fresh test must show the brand title and the phone, password and
 * login texts.
 */
package cn.pelraria.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppHost() {
    @Test fun startShowsUnifiedLogin() = ui {
        launch(MainActivity::class.java)
        waitText("康悦坊")
        listOf("手机号", "密码", "登录").forEach { waitText(it) }
    }
}
