/*
 * Click handler setting acctType to "WECHAT", so WechatLabel gains the check and BankLabel loses
 * it.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class SelectWechatAccount(private val acctType: MutableState<String>) : () -> Unit {
    override fun invoke() { acctType.value = "WECHAT" }
}
