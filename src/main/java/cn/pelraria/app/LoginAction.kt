/*
 * Returns a no-argument callback that sets the shared login flag to true.
 */
package cn.pelraria.app

import androidx.compose.runtime.MutableState

internal fun LoginAction(loggedIn: MutableState<Boolean>) = fun() {
    loggedIn.value = true
}
