/*
 * Text-change callback that replaces the shared accountNo state with each new input as typed.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class AccountNoChanged(private val accountNo: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { accountNo.value = it }
}
