/*
 * Shows the plain 13 sp label 接口地址 in the default text colour.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun MineApiAddressLabel() {
    Text("接口地址", fontSize = 13.sp)
}
