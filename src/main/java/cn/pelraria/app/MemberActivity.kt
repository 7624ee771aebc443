/*
 * Builds the member app's UI. onCreate wraps a Session in an AppState and hands it to MemberRoot.
 * MemberRoot shows the login screen until a remembered `loggedIn` flag turns true, then shows a
 * bottom-tab scaffold. A second state, `dest`, lays a full-screen page (settings or store detail)
 * over the tabs, and each page's back callback resets it to Root. Because `tab` is remembered
 * separately from `dest`, leaving a page returns to the tab that was open before. The same
 * `loggedIn` flag goes to the login action and to the logout action, and it is the only thing that
 * moves the screen between login and the tabs.
 */
package cn.pelraria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.pelraria.app.data.Session
import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.Dest
import cn.pelraria.app.ui.Tab
import cn.pelraria.app.ui.screens.CoursesScreen
import cn.pelraria.app.ui.screens.HomeScreen
import cn.pelraria.app.ui.screens.LoginScreen
import cn.pelraria.app.ui.screens.MallScreen
import cn.pelraria.app.ui.screens.MineScreen
import cn.pelraria.app.ui.screens.OrdersScreen
import cn.pelraria.app.ui.screens.SettingsScreen
import cn.pelraria.app.ui.screens.StoreDetailScreen
import cn.pelraria.app.ui.screens.WelfareScreen
import cn.pelraria.app.ui.tabIcon
import cn.pelraria.app.ui.theme.PelrariaTheme

/** 会员端：未登录显示会员登录，登录后底部 Tab；设置与门店详情按 Dest 切换。 */
class MemberActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per activity instance from a Session on this context. The composition reads
        // it and never replaces it.
        val app = AppState(Session(this))
        setContent { PelrariaTheme { MemberRoot(app) } }
    }
}

@Composable
private fun MemberRoot(app: AppState) {
    // Seeded from app.loggedIn only on the first composition; later changes to app.loggedIn are
    // not observed here. Login and logout therefore have to write this state, which is why it is
    // passed into LoginAction and LogoutAction.
    val loggedIn = remember { mutableStateOf(app.loggedIn) }
    if (!loggedIn.value) {
        LoginScreen(app, LoginAction(loggedIn))
        // Returning early means the `dest` and `tab` states below are not composed while logged
        // out. A logout followed by a new login therefore starts again at Root with the Home tab
        // selected.
        return
    }
    var dest by remember { mutableStateOf<Dest>(Dest.Root) }
    var tab by remember { mutableStateOf(Tab.HOME) }
    // Copying the delegated `dest` into a local `d` lets the `is Dest.StoreDetail` branch
    // smart-cast and read `d.storeId`.
    when (val d = dest) {
        Dest.Settings -> SettingsScreen(app, onBack = { dest = Dest.Root }, onLogout = LogoutAction(app.session, loggedIn))
        is Dest.StoreDetail -> StoreDetailScreen(app, d.storeId) { dest = Dest.Root }
        Dest.Root -> Scaffold(bottomBar = {
            NavigationBar {
                // Bar order follows the declaration order of Tab. Each icon is looked up by the
                // lower-cased constant name, so HOME asks tabIcon for "home".
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t, onClick = { tab = t },
                        icon = { Icon(tabIcon(t.name.lowercase()), contentDescription = null) }, label = { Text(t.label) },
                    )
                }
            }
        }) { pad ->
            Box(Modifier.padding(pad)) {
                when (tab) {
                    // HomeScreen reports a tapped store's id, and the detail page then covers the
                    // tabs until its back callback restores Root.
                    Tab.HOME -> HomeScreen(app) { dest = Dest.StoreDetail(it) }
                    Tab.MALL -> MallScreen(app)
                    Tab.WELFARE -> WelfareScreen(app)
                    Tab.COURSE -> CoursesScreen(app)
                    Tab.ORDER -> OrdersScreen(app)
                    Tab.MINE -> MineScreen(app) { dest = Dest.Settings }
                }
            }
        }
    }
}
