/*
 * Text-change callback that writes each typed value straight into the shared code state.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

private class RedeemCodeListener(private val codeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { codeState.value = it }
}
