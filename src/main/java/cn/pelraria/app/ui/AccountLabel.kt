/*
 * Labels the account field: the WeChat label only when acctType is exactly "WECHAT", otherwise the
 * bank card label.
 */
package cn.pelraria.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun AccountLabel(acctType: MutableState<String>) {
    Text(if (acctType.value == "WECHAT") "微信号/收款账号" else "银行卡号")
}
