package cn.pelraria.app.ui

import cn.pelraria.app.data.ApiClient
import cn.pelraria.app.data.Repo
import cn.pelraria.app.data.Session

/**
 * Both getters are recomputed on every read, so state is never cached.
 */
class AppState(val session: Session, private val tokenProvider: (() -> String?)? = null) {
    /**
     * Each access builds a fresh Repo and ApiClient; the token comes from tokenProvider when given.
     */
    val repo: Repo get() = Repo(ApiClient(session, tokenProvider))
    /**
     * A null, empty or whitespace-only token counts as logged out.
     */
    val loggedIn: Boolean get() = !session.token.isNullOrBlank()
}
