/*
 * Shows the label 退出登录 with default styling, usable only within a Row scope.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MineLogoutLabel() {
    Text("退出登录")
}
