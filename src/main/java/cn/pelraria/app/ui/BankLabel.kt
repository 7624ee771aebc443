/*
 * Caption for the bank-card choice, checked only while acctType equals "BANK"; beside WechatLabel,
 * at most one shows the check.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun RowScope.BankLabel(acctType: MutableState<String>) {
    Text("银行卡" + if (acctType.value == "BANK") " ✓" else "")
}
