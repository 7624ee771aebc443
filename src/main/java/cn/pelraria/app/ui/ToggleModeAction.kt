/*
 * Flips between login and registration mode and clears any error shown for the previous mode.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

private class ToggleModeAction(
    private val isRegister: MutableState<Boolean>,
    private val err: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        isRegister.value = !isRegister.value
        err.value = null
    }
}
