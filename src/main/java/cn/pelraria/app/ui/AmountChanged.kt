/*
 * Stores each edit of the amount field into the shared amount state as raw text.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class AmountChanged(private val amount: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { amount.value = it }
}
