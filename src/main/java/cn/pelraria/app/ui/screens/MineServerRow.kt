/*
 * Emits a muted 13 sp label followed by a 16 dp chevron into the caller's Row, so the chevron sits
 * to the right of the text.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.ui.theme.InkMuted

@Composable
internal fun RowScope.MineServerRow() {
    Text("服务器 / 账号设置", color = InkMuted, fontSize = 13.sp)
    // No spacer is placed between the text and the chevron, so any gap comes from the Row's
    // arrangement.
    Icon(Icons.Default.ChevronRight, null, Modifier.size(16.dp), tint = InkMuted)
}
