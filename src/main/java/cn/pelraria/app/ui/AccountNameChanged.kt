/*
 * Text-change callback that writes each new input straight into the shared accountName state.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class AccountNameChanged(private val accountName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { accountName.value = it }
}
