/*
 * Renders the member profile screen and the settings screen. MineScreen starts four independent
 * repository requests through rememberAsync and shows their nullable data in label/value rows,
 * substituting zero or a dash whenever a result is absent. SettingsScreen keeps an editable copy
 * of the session's base URL in local state and writes it back to app.session only when the user
 * saves. It can also probe the server by calling the repository's me() on the IO dispatcher.
 * Navigation is left to the caller through the onOpenSettings, onBack and onLogout callbacks.
 */
package cn.pelraria.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.ApiException
import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.PrimaryButton
import cn.pelraria.app.ui.ScreenScaffold
import cn.pelraria.app.ui.SectionCard
import cn.pelraria.app.ui.SectionTitle
import cn.pelraria.app.ui.rememberAsync
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted
import cn.pelraria.app.ui.theme.Ivory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MineScreen(app: AppState, onOpenSettings: () -> Unit) {
    // These are four separate requests, so if one is slow or fails, only its own rows fall back to
    // defaults while the rest still show data.
    val me = rememberAsync { app.repo.me() }
    val dist = rememberAsync { app.repo.distribution() }
    val health = rememberAsync { app.repo.healthOverview() }
    val unread = rememberAsync { app.repo.unreadCount() }

    ScreenScaffold {
        MemberHero(me.data)

        SectionTitle("我的数据")
        SectionCard {
            // The balance is formatted to two decimals, so 12.5 becomes "¥ 12.50", and missing
            // data shows "¥ 0.00".
            DataRow("消费余额", "¥ ${"%.2f".format(me.data?.balance ?: 0.0)}")
            // Points are cut toward zero by toLong rather than rounded, so 99.9 shows as 99.
            DataRow("积分", (me.data?.points ?: 0.0).toLong().toString())
            // takeIf turns a blank level text into null, so it shows the same dash as missing
            // data.
            DataRow("会员等级", me.data?.levelText?.takeIf { it.isNotBlank() } ?: "—")
            DataRow("我的发展人数", (dist.data?.downlineCount ?: 0).toString())
            DataRow("累计提成", "¥ ${"%.2f".format(dist.data?.commissionTotal ?: 0.0)}")
            DataRow("健康指标数", (health.data?.metricCount ?: 0).toString())
            DataRow("未读消息", (unread.data ?: 0).toString())
        }

        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onOpenSettings) { Text("设置") }
        }
        Text(
            "资金说明：消费余额与积分仅可用于店内服务与兑换，不支持提现。",
            color = InkMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * The label takes all remaining width through weight(1f), which pushes the value to the right edge
 * of the row.
 */
@Composable
private fun DataRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = InkMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = BrandInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SettingsScreen(app: AppState, onBack: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember seeds the field from the session only on first composition, so later changes to
    // session.baseUrl made elsewhere don't refresh it.
    var url by remember { mutableStateOf(app.session.baseUrl) }
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<String?>(null) }

    ScreenScaffold {
        SectionTitle("服务器")
        SectionCard {
            Text(
                "当前：${app.session.baseUrl}\n备用：http://203.0.113.10（域名不可达时自动切换）",
                color = InkMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = url,
                onValueChange = { url = it; testResult = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Base URL") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = BrandPrimary,
                    focusedBorderColor = BrandPrimary,
                    focusedLabelColor = BrandPrimary,
                ),
            )
            Spacer(Modifier.height(10.dp))
            PrimaryButton(
                text = "保存",
                onClick = {
                    app.session.baseUrl = url
                    testResult = "已保存：${app.session.baseUrl}"
                    Toast.makeText(context, "地址已保存", Toast.LENGTH_SHORT).show()
                },
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    testing = true
                    testResult = null
                    scope.launch {
                        // Only the request runs on the IO dispatcher, and the state updates after
                        // withContext run back in the composition scope's context.
                        val res = withContext(Dispatchers.IO) {
                            runCatching {
                                // me() is used only as a reachability probe, and its returned data
                                // is discarded.
                                app.repo.me()
                                "连接正常"
                            }.recoverCatching {
                                // ApiException 说明服务已响应，视为可达
                                if (it is ApiException) {
                                    "服务可达（HTTP ${it.status}）"
                                } else throw it
                            }
                        }
                        testing = false
                        // Success yields the status text, and any remaining failure is shown with
                        // its exception message.
                        testResult = res.fold({ it }, { "连接失败：${it.message}" })
                    }
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !testing,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = BrandPrimary),
            ) { Text(if (testing) "测试中…" else "测试连接") }
            // The panel appears after a save or a finished test and disappears on the next edit,
            // and the `?: ""` is needed because a delegated state property can't be smart-cast
            // after the null check.
            if (testResult != null) {
                Spacer(Modifier.height(8.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = Ivory) {
                    Text(testResult ?: "", modifier = Modifier.padding(10.dp).fillMaxWidth(), color = BrandInk, fontSize = 12.sp)
                }
            }
        }
        Text(
            "提示：手机真机请填电脑局域网 IP（如 http://192.168.1.8:3000），并确保后端已启动、与手机在同一网络。",
            color = InkMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )

        SectionTitle("账号")
        SectionCard {
            // When memberName is null the fallback label is shown, while lastPhone is displayed as
            // is.
            Text(app.session.memberName ?: "未登录", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(app.session.lastPhone, color = InkMuted, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            // Logout only calls the callback, and this screen doesn't change the session itself.
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB3261E)),
            ) { Text("退出登录") }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onBack) { Text("返回") }
        }
    }
}
