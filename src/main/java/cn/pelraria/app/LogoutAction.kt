/*
 * Returns a callback that clears the session, then marks the user logged out.
 */
package cn.pelraria.app

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.Session

internal fun LogoutAction(
    session: Session,
    loggedIn: MutableState<Boolean>,
) = fun() {
    session.clear()
    loggedIn.value = false
}
