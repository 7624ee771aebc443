/*
 * Click handler setting acctType to "BANK", so BankLabel gains the check and WechatLabel loses it.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class SelectBankAccount(private val acctType: MutableState<String>) : () -> Unit {
    override fun invoke() { acctType.value = "BANK" }
}
