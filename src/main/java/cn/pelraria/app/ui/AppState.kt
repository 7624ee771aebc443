package cn.pelraria.app.ui

import cn.pelraria.app.data.ApiClient
import cn.pelraria.app.data.Repo
import cn.pelraria.app.data.Session

/**
 * Both getters are recomputed on every read, so state is never cached.
 */
class AppState(val session: Session) {
    /**
     * Each access builds a fresh Repo and ApiClient.
     */
    val repo: Repo get() = Repo(ApiClient(session))
    /**
     * A null, empty or whitespace-only token counts as logged out.
     */
    val loggedIn: Boolean get() = !session.token.isNullOrBlank()
}
