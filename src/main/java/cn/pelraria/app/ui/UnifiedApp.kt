/*
 * Runs the app's single login-then-home flow for members, technicians and store managers.
 * UnifiedRoot keeps a local logged-in flag seeded from the session, shows UnifiedLogin until login
 * or registration succeeds, and then shows UnifiedHome. UnifiedHome gets its tab list from
 * Capability for session.activeRole and passes the selected tab key to a tab composable for that
 * role. An identity switch runs in this order: loadIdentities fetches the options,
 * IdentitySwitchDialog lists them, and switchIdentity applies the pick. On success the home is
 * keyed to the new role and org, so it is rebuilt. Login, registration and identity loading run on
 * Dispatchers.IO, and their failures appear as text.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.BuildConfig
import cn.pelraria.app.data.IdentityOption
import cn.pelraria.app.data.Session
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.ui.screens.CoursesScreen
import cn.pelraria.app.ui.screens.HomeScreen
import cn.pelraria.app.ui.screens.MallScreen
import cn.pelraria.app.ui.screens.OrdersScreen
import cn.pelraria.app.ui.screens.StoreDetailScreen
import cn.pelraria.app.ui.screens.WelfareScreen
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.GlassWhite
import cn.pelraria.app.ui.theme.InkMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 统一入口：未登录显示登录页，登录后进入按角色（会员 / 技师 / 店长）路由的主页
@Composable
fun UnifiedRoot(session: UnifiedSession, onLogout: () -> Unit) {
    // The flag is read from session.loggedIn only on first composition. After that, only onOk and
    // the logout lambda change it, so changes to the session made elsewhere are not picked up
    // here.
    var loggedIn by remember { mutableStateOf(session.loggedIn) }
    if (!loggedIn) {
        // onOk is called only after register or login returned without throwing.
        UnifiedLogin(session, onOk = { loggedIn = true })
    } else {
        // Logout runs in a fixed order: it clears the session, switches this root back to the
        // login form, and then tells the caller through onLogout.
        UnifiedHome(session, onLogout = { session.clear(); loggedIn = false; onLogout() })
    }
}

// ─────────── 登录 / 注册 ───────────
@Composable
private fun UnifiedLogin(session: UnifiedSession, onOk: () -> Unit) {
    // All form fields are local remembered state. Toggling between login and register keeps the
    // phone, password and nickname already typed.
    var isRegister by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // While busy is true, the submit button is disabled, which prevents a second request while one
    // is in flight.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    BrandGradientBackground {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The two glow orbs are decorative. Their offsets push them partly past the top-left
            // and bottom-right corners.
            Box(Modifier.offset(x = (-40).dp, y = (-40).dp)) {
                GlowOrb(alpha = 0.12f)
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
            Box(Modifier.offset(x = 50.dp, y = 30.dp)) {
                GlowOrb(alpha = 0.08f)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The tile is passed an empty content lambda, so it shows only the glass card itself.
            GlassCard(modifier = Modifier.size(118.dp), alpha = 0.9f, radius = 26) { }
            Spacer(Modifier.height(16.dp))
            Text("康悦坊", color = GlassWhite, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("一端三用 · 会员 / 技师 / 店长", color = GlassWhite.copy(alpha = 0.82f), fontSize = 13.sp)
            Spacer(Modifier.height(28.dp))

            GlassCard(modifier = Modifier.fillMaxWidth(), alpha = 0.16f, radius = 24) {
                Column(Modifier.padding(20.dp)) {
                    OutlinedTextField(
                        value = phone, onValueChange = { phone = it }, label = { Text("手机号") },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = pwd, onValueChange = { pwd = it }, label = { Text("密码") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The nickname field appears only in register mode. Login never reads name.
                    if (isRegister) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = name, onValueChange = { name = it }, label = { Text("昵称") },
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // The error text is shown only when err is non-null. Starting a new submit or
                    // toggling the mode resets it to null.
                    err?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = GlassWhite, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = {
                            busy = true; err = null
                            scope.launch {
                                // runCatching turns any exception from register or login into a
                                // value, so exceptionOrNull() gives null on success and the
                                // exception on failure. Nothing is thrown back into the coroutine.
                                val e = withContext(Dispatchers.IO) {
                                    runCatching {
                                        if (isRegister) session.register(phone, pwd, name)
                                        else session.login(phone, pwd)
                                    }.exceptionOrNull()
                                }
                                // busy is cleared on both outcomes, so the button is enabled again
                                // after a failure.
                                busy = false
                                // An exception with no message falls back to a fixed login-failed
                                // text, even when the failed call was a registration.
                                if (e == null) onOk() else err = e.message ?: "登录失败"
                            }
                        },
                        enabled = !busy, modifier = Modifier.fillMaxWidth()
                    ) { Text(if (isRegister) "注册" else "登录") }
                    TextButton(
                        onClick = { isRegister = !isRegister; err = null },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (isRegister) "已有账号，去登录" else "没有账号？注册", color = GlassWhite) }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("同一账号可切换会员 / 技师 / 店长，数据按身份隔离", color = GlassWhite.copy(alpha = 0.72f), fontSize = 11.sp)
        }
    }
}

// ─────────── 主页（按角色路由底部 Tab） ───────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UnifiedHome(session: UnifiedSession, onLogout: () -> Unit) {
    // The starting tab is the first tab Capability gives for the active role. first() throws if
    // that list is empty, so every role must have at least one tab.
    var tabKey by remember { mutableStateOf(Capability.tabs(session.activeRole).first().key) }
    var showSwitcher by remember { mutableStateOf(false) }
    // The list starts empty. It is filled only after a successful loadIdentities, just before the
    // switcher opens.
    var identities by remember { mutableStateOf<List<IdentityOption>>(emptyList()) }
    var switching by remember { mutableStateOf(false) }
    var switchErr by remember { mutableStateOf<String?>(null) }
    // The identity the home is drawn for; a switch that keeps the same first tab still redraws it.
    var shownIdentity by remember { mutableStateOf(session.activeRole to session.activeOrgId) }
    val scope = rememberCoroutineScope()

    // 角色变化时重置到该角色首个 Tab
    val tabs = remember(session.activeRole) { Capability.tabs(session.activeRole) }
    // If the selected key is missing from the current role's tabs, the first tab is chosen
    // instead. For example, a key left over from another role falls back to that role's first tab.
    // Writing state during composition triggers one extra recomposition.
    if (tabs.none { it.key == tabKey }) tabKey = tabs.first().key

    // 拉取可切换的身份，成功后打开身份切换弹窗
    fun openSwitcher() {
        // switching shows the non-dismissable progress dialog until the fetch finishes. Any
        // earlier switch error is cleared first.
        switching = true; switchErr = null
        scope.launch {
            // loadIdentities runs on the IO dispatcher. Its result is destructured into the option
            // list and a failure, and only one of the two is acted on below.
            val (list, e) = withContext(Dispatchers.IO) { loadIdentities(session) }
            switching = false
            // On failure the switcher stays closed and the message, or a fixed fallback, appears
            // in the error dialog.
            if (e != null) switchErr = e.message ?: "拉取身份失败"
            else { identities = list; showSwitcher = true }
        }
    }

    // A change to shownIdentity throws away everything remembered inside this block, including
    // MemberTab's AppState and open store, and composes it fresh. The dialogs below sit outside
    // the block, so their state is kept.
    key(shownIdentity) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text("康悦坊", fontWeight = FontWeight.Bold)
                            // The subtitle is the role text plus "端". When an org name exists, " ·
                            // " and the name are appended; otherwise nothing is added.
                            Text(
                                "${Capability.roleText(session.activeRole)}端" +
                                    (session.activeOrgName?.let { " · $it" } ?: ""),
                                style = MaterialTheme.typography.bodySmall, color = InkMuted
                            )
                        }
                    },
                    actions = {
                        TextButton(onClick = { openSwitcher() }) { Text("身份", color = BrandPrimary) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
                )
            },
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // Every tab of the current role becomes a nav item. Tapping one only changes
                    // tabKey, and the role composable below reads that key.
                    tabs.forEach { t ->
                        NavigationBarItem(
                            selected = tabKey == t.key, onClick = { tabKey = t.key },
                            icon = { Icon(tabIcon(t.key), contentDescription = null) }, label = { Text(t.label) }
                        )
                    }
                }
            }
        ) { pad ->
            Box(Modifier.padding(pad)) {
                // 按当前角色分发 Tab 内容
                when (session.activeRole) {
                    "MEMBER" -> MemberTab(session, tabKey, onOpenSwitcher = { openSwitcher() }, onLogout = onLogout)
                    "TECHNICIAN" -> TechTab(session, tabKey)
                    "STORE_MANAGER" -> BizTab(session, tabKey)
                    else -> PlaceholderTab(session, tabKey)
                }
            }
        }
    }

    // 拉取身份中的等待弹窗
    if (switching) {
        // Both onDismissRequest and confirmButton are empty, so the user cannot close this dialog.
        // It goes away only when switching turns false.
        AlertDialog(onDismissRequest = {}, confirmButton = {},
            text = { Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp)); Text("拉取身份…", fontSize = 13.sp)
            } })
    }
    // This dialog shows failures from both fetching and switching. Either button or dismissing it
    // clears the message.
    switchErr?.let { msg ->
        AlertDialog(onDismissRequest = { switchErr = null },
            confirmButton = { TextButton(onClick = { switchErr = null }) { Text("知道了") } },
            text = { Text(msg) })
    }
    // 身份切换弹窗（拉到身份后展示 → 选定即切换）
    if (showSwitcher) {
        // showSwitcher is set to false before the switch starts, so the list closes at once and
        // the result arrives through the callback.
        IdentitySwitchDialog(
            session, identities,
            onPick = { role, orgId, label, orgName ->
                showSwitcher = false
                scope.launch {
                    // On success, the tab is reset to the picked role's first tab. Then
                    // shownIdentity is read back from the session, not from the picked values, so
                    // the rebuild follows whatever the session actually holds.
                    switchIdentity(session, role, orgId, label, orgName) { e ->
                        if (e == null) {
                            tabKey = Capability.tabs(role).first().key
                            shownIdentity = session.activeRole to session.activeOrgId
                        }
                        else switchErr = e.message ?: "切换失败"
                    }
                }
            },
            onDismiss = { showSwitcher = false }
        )
    }
}

// ─────────── 会员 Tab：按 tabKey 复用原生会员 Screen ───────────
@Composable
private fun MemberTab(session: UnifiedSession, tabKey: String, onOpenSwitcher: () -> Unit, onLogout: () -> Unit) {
    // AppState is remembered without keys. It is shared by all member tabs and survives moving
    // between them, but it is rebuilt whenever MemberTab leaves composition, for example after
    // switching to another role and back.
    // The member screens send the unified login's token, not the member app's own.
    val st = remember { AppState(Session(session.ctx)) { session.token } }
    // A non-null storeId means the home tab shows that store's detail instead of the home list. It
    // is remembered at MemberTab level, so leaving the home tab and coming back reopens the same
    // store.
    var storeId by remember { mutableStateOf<String?>(null) }
    when (tabKey) {
        "home"    -> storeId?.let { StoreDetailScreen(st, it) { storeId = null } } ?: HomeScreen(app = st) { storeId = it }
        "mall"    -> MallScreen(app = st)
        "course"  -> CoursesScreen(app = st)
        "welfare" -> WelfareScreen(app = st)
        "order"   -> OrdersScreen(app = st)
        "mine" -> {
            // 我的：当前身份 + 切换身份 + 退出 + 版本
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                // The "mine" tab is built here instead of using a member screen, so it can show
                // the unified session's identity, the switcher and logout.
                Text("我的", fontWeight = FontWeight.Bold, fontSize = 20.sp, color = BrandInk)
                Spacer(Modifier.height(12.dp))
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(16.dp)) {
                        // Identity, org and version are read again on each recomposition. The org
                        // line is left out when activeOrgName is null.
                        Text("当前身份：${session.activeRoleLabel}", fontWeight = FontWeight.Bold)
                        session.activeOrgName?.let { Text("所属门店：$it", fontSize = 13.sp, color = InkMuted) }
                        Spacer(Modifier.height(12.dp))
                        // This opens the same identity fetch and switch flow as the top bar's
                        // identity button.
                        Text("切换身份 / 门店", color = BrandPrimary,
                            modifier = Modifier.clickable { onOpenSwitcher() })
                        Spacer(Modifier.height(8.dp))
                        // This calls UnifiedHome's logout lambda, which clears the session and
                        // returns to the login form.
                        Text("退出登录", color = InkMuted, modifier = Modifier.clickable { onLogout() })
                        Spacer(Modifier.height(12.dp))
                        // The version comes from the build's generated BuildConfig.
                        Text("当前版本 v${BuildConfig.VERSION_NAME}", color = InkMuted, fontSize = 12.sp)
                    }
                }
            }
        }
        else -> { }
    }
}

/**
 * PlaceholderTab is shown for any role code not matched in UnifiedHome. It displays the role text
 * and the current tab key, and has no interaction.
 */
@Composable
private fun PlaceholderTab(session: UnifiedSession, tabKey: String) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("${Capability.roleText(session.activeRole)} · $tabKey", color = BrandInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("原生模块建设中（P1 填充）", color = InkMuted, fontSize = 13.sp)
    }
}

/**
 * IdentitySwitchDialog shows one card per choice derived from the loaded identities. Each card
 * shows a role badge, a label and an optional org name. Choosing a card passes its role, orgId,
 * label and orgName to onPick, and the caller then performs the switch.
 */
@Composable
private fun IdentitySwitchDialog(
    session: UnifiedSession,
    identities: List<IdentityOption>,
    onPick: (role: String, orgId: String?, label: String, orgName: String?) -> Unit,
    onDismiss: () -> Unit
) {
    // Choices are recomputed only when a new identities list is passed in, not on every
    // recomposition.
    val choices = remember(identities) { Capability.identityChoices(identities) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("切换身份", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "一个账号多种身份，切换后数据按身份隔离。",
                    color = InkMuted, fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                for ((role, option) in choices) {
                    // Only the role is compared, so every choice whose role matches the active
                    // role is marked current and is not clickable, whatever its org.
                    val active = session.activeRole == role
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .clickable(enabled = !active) {
                                onPick(role, option.orgId, option.label, option.orgName)
                            },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The badge is a pill with white text on the role's colour from
                            // Capability.roleColor.
                            Text(Capability.roleText(role), fontSize = 10.sp,
                                color = Color.White, fontWeight = FontWeight.Bold,
                                modifier = Modifier.background(Capability.roleColor(role), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(option.label, fontWeight = FontWeight.Medium, fontSize = 13.sp)
                                // An empty org name adds no line, so the label stands alone.
                                option.orgName.takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 11.sp, color = InkMuted) }
                            }
                            if (active) Text("当前", color = Color(0xFF2E9D5E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    )
}
