/*
 * Caption for the WeChat choice, checked only while acctType equals "WECHAT"; beside BankLabel, at
 * most one shows the check.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun RowScope.WechatLabel(acctType: MutableState<String>) {
    Text("微信" + if (acctType.value == "WECHAT") " ✓" else "")
}
