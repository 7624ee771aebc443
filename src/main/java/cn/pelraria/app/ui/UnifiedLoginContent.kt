/*
 * Renders a login form that can switch into a registration form. All field text, the mode, the
 * error and the busy flag live in MutableState objects owned by the caller, so they survive
 * recomposition and the caller can read them. The primary button clears the error, sets busy and
 * launches session.register or session.login on the given scope. On success it clears busy and
 * calls onOk; on failure it clears busy and shows the exception message. The link at the bottom
 * flips isRegister and clears the error, which changes the titles, the password hint, the optional
 * name field and the enable rule together.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.ui.theme.GlassWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 统一登录/注册（手机号 + 密码） */
@Composable
fun UnifiedLoginContent(
    phone: MutableState<String>,
    pwd: MutableState<String>,
    name: MutableState<String>,
    isRegister: MutableState<Boolean>,
    err: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onOk: () -> Unit,
    session: UnifiedSession
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = if (isRegister.value) "注册新账号" else "欢迎回来",
            color = GlassWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        GlassTextField(phone.value, { phone.value = it }, "手机号", isPassword = false)
        Spacer(Modifier.height(12.dp))
        // In register mode the hint states the 6-character minimum that the button's enabled check
        // enforces.
        GlassTextField(
            pwd.value,
            { pwd.value = it },
            if (isRegister.value) "密码（至少 6 位）" else "密码",
            isPassword = true
        )
        // The name field appears only in register mode. Its state is kept while the field is
        // hidden, and login never reads it.
        if (isRegister.value) {
            Spacer(Modifier.height(12.dp))
            GlassTextField(name.value, { name.value = it }, "姓名（选填）", isPassword = false)
        }
        Spacer(Modifier.height(8.dp))
        // Shows the latest failure message; a failure whose message is null sets err to null, so
        // no text appears.
        err.value?.let { Text(it, color = Color(0xFFFFD9D9), fontSize = 13.sp) }
        Spacer(Modifier.height(16.dp))
        // The button needs a non-blank phone and a password of at least 6 characters in register
        // mode, or 1 in login mode. For example, a 5-character password disables it only when
        // registering.
        GlassPrimaryButton(
            text = if (isRegister.value) "注册并登录" else "登录",
            onClick = {
                err.value = null
                busy.value = true
                if (isRegister.value) {
                    scope.launch {
                        // Phone and name are trimmed, but the password is sent exactly as typed,
                        // so spaces count toward its length.
                        runCatching { session.register(phone.value.trim(), pwd.value, name.value.trim()) }.fold(
                            onSuccess = {
                                busy.value = false
                                onOk()
                            },
                            onFailure = { e -> busy.value = false; err.value = e.message }
                        )
                    }
                } else {
                    scope.launch {
                        runCatching { session.login(phone.value.trim(), pwd.value) }.fold(
                            onSuccess = {
                                busy.value = false
                                onOk()
                            },
                            onFailure = { e -> busy.value = false; err.value = e.message }
                        )
                    }
                }
            },
            enabled = phone.value.isNotBlank() && pwd.value.length >= (if (isRegister.value) 6 else 1),
            loading = busy.value
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isRegister.value) "已有账号？" else "还没有账号？",
                color = GlassWhite.copy(alpha = 0.85f),
                fontSize = 13.sp
            )
            Spacer(Modifier.size(4.dp))
            Text(
                text = if (isRegister.value) "去登录" else "立即注册",
                color = GlassWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable {
                    // Clearing err here stops an error from one mode staying on screen after
                    // switching to the other.
                    isRegister.value = !isRegister.value
                    err.value = null
                }
            )
        }
    }
}
