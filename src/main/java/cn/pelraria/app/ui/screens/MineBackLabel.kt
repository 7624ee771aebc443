/*
 * Shows the muted label 返回 and must be called inside a Row because it extends RowScope.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.pelraria.app.ui.theme.InkMuted

@Composable
internal fun RowScope.MineBackLabel() {
    Text("返回", color = InkMuted)
}
