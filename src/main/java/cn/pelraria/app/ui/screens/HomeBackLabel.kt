/*
 * Shows the fixed muted-colour label 返回列表. Because it is a RowScope extension, it can only be
 * called inside a Row.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.pelraria.app.ui.theme.InkMuted

@Composable
internal fun RowScope.HomeBackLabel() {
    Text("返回列表", color = InkMuted)
}
