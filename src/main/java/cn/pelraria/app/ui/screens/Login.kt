/*
 * Shows a login form that takes a phone number and password and calls app.repo.login on an IO
 * thread. On success it writes the token, member name, member id and trimmed phone into
 * app.session, then calls onLoggedIn. A panel that can be shown or hidden edits a draft server
 * URL, and that draft is copied into app.session.baseUrl only when its save button is tapped. All
 * form state lives in remembered Compose state inside LoginScreen, and AppTextField gives the
 * three inputs one shared style.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.pelraria.app.data.ApiException
import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.PrimaryButton
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted
import cn.pelraria.app.ui.theme.Ivory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    // The scope is tied to this composition, so a login still in flight is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The field is filled from session.lastPhone, which a successful login writes back. Because
    // remember reads it only on first composition, later session changes do not refresh the field.
    var phone by remember { mutableStateOf(app.session.lastPhone) }
    var password by remember { mutableStateOf("") }
    var pwdVisible by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // A null value means no message is shown, and editing either the phone or the password field
    // clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var showServer by remember { mutableStateOf(false) }
    // This is a draft only: session.baseUrl stays unchanged until the save button is pressed.
    var serverUrl by remember { mutableStateOf(app.session.baseUrl) }

    Surface(modifier = Modifier.fillMaxSize(), color = Ivory) {
        // verticalScroll together with imePadding lets the card scroll into view when the soft
        // keyboard covers the lower screen.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))
            Text(
                "和颐堂",
                color = BrandInk,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text("经筋调理 · 会员助手", color = InkMuted, fontSize = 14.sp)

            Spacer(Modifier.height(40.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(Color.White),
                elevation = CardDefaults.cardElevation(2.dp),
            ) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    AppTextField(
                        value = phone,
                        onValueChange = { phone = it; error = null },
                        label = "手机号",
                        leading = { Icon(Icons.Default.Smartphone, null, Modifier.size(20.dp), tint = InkMuted) },
                    )
                    // The trailing icon toggles pwdVisible, which picks both the lock icon and
                    // whether the text is masked by PasswordVisualTransformation.
                    AppTextField(
                        value = password,
                        onValueChange = { password = it; error = null },
                        label = "密码",
                        trailing = {
                            IconButton(onClick = { pwdVisible = !pwdVisible }) {
                                Icon(
                                    if (pwdVisible) Icons.Default.LockOpen else Icons.Default.Lock,
                                    null,
                                    Modifier.size(20.dp),
                                    tint = InkMuted,
                                )
                            }
                        },
                        visual = if (pwdVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    )

                    // This row is composed only when an error exists, so the card grows and
                    // shrinks as messages appear and clear.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

                    Spacer(Modifier.height(2.dp))
                    // The button is enabled only when no request is running and both fields have
                    // non-whitespace text. For example, a phone of "  " counts as blank and keeps
                    // it disabled.
                    PrimaryButton(
                        text = if (busy) "登录中…" else "登 录",
                        enabled = !busy && phone.isNotBlank() && password.isNotBlank(),
                        onClick = {
                            busy = true
                            error = null
                            scope.launch {
                                // runCatching turns any exception from login into a failed Result,
                                // so the coroutine does not crash. After withContext returns, the
                                // state updates below run back on the scope's own dispatcher.
                                val result = withContext(Dispatchers.IO) {
                                    // Only the phone is trimmed, so leading or trailing spaces in
                                    // the password are sent as typed.
                                    runCatching { app.repo.login(phone.trim(), password) }
                                }
                                // busy is reset before the branch, so the button becomes usable
                                // again after either success or failure.
                                busy = false
                                // The success value is destructured into a token and a member
                                // object, and all session fields are written before navigation.
                                result.onSuccess { (token, me) ->
                                    app.session.token = token
                                    app.session.memberName = me.name
                                    app.session.memberId = me.id
                                    app.session.lastPhone = phone.trim()
                                    // Navigation happens only after the session holds the new
                                    // token, so the next screen can read it.
                                    onLoggedIn()
                                }.onFailure { e ->
                                    error = if (e is ApiException && e.status == 0) {
                                        "${e.message}（请检查服务器地址）"
                                    } else {
                                        // An ApiException whose status is 0 gets a suffix asking
                                        // the user to check the server address. Any other error
                                        // shows its own message, or a fixed fallback when the
                                        // message is null.
                                        e.message ?: "登录失败"
                                    }
                                }
                            }
                        },
                    )

                    Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.Top) {
                        // Each tap flips showServer, which opens or closes the server URL panel
                        // below.
                        TextButton(onClick = { showServer = !showServer }) {
                            Text(
                                "接口地址设置",
                                color = InkMuted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    // The panel is composed only while showServer is true, but serverUrl keeps its
                    // draft when the panel is hidden and shown again.
                    if (showServer) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "默认优先连接域名 http://app.example，域名不可达时自动切换备用 IP；如需指定其他服务器（如局域网 http://192.168.1.8:3000），可在此手填覆盖。",
                                color = InkMuted,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                            AppTextField(
                                value = serverUrl,
                                onValueChange = { serverUrl = it },
                                label = "接口地址",
                                singleLine = true,
                            )
                            // The draft is stored exactly as typed, with no trimming here, and it
                            // takes effect for later requests through app.session.
                            PrimaryButton(
                                text = "保存地址",
                                onClick = { app.session.baseUrl = serverUrl },
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(
                "版本 v1.0.4 · 域名优先，备用线路自动切换",
                color = InkMuted, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Wraps OutlinedTextField with full width, rounded corners and brand colours for focus and cursor.
 * leading and trailing are passed straight through as the icon slots, and visual defaults to no
 * transformation, so only the password field masks its text.
 */
@Composable
internal fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leading: (@Composable (() -> Unit))? = null,
    trailing: (@Composable (() -> Unit))? = null,
    visual: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 13.sp) },
        leadingIcon = leading,
        trailingIcon = trailing,
        visualTransformation = visual,
        singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = BrandPrimary,
            unfocusedBorderColor = Ivory,
            cursorColor = BrandPrimary,
            focusedLabelColor = BrandPrimary,
        ),
    )
}
