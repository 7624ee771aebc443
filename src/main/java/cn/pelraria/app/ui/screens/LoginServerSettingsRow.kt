/*
 * Emits a muted settings icon, a 4 dp gap and the 13 sp label 服务器设置 directly into the caller's
 * Row, so the three appear side by side in that order.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.ui.theme.InkMuted

@Composable
internal fun RowScope.LoginServerSettingsRow() {
    Icon(Icons.Default.Settings, null, Modifier.size(16.dp), tint = InkMuted)
    // The 4 dp spacer keeps the 16 dp icon from touching the text.
    Spacer(Modifier.width(4.dp))
    Text("服务器设置", color = InkMuted, fontSize = 13.sp)
}
