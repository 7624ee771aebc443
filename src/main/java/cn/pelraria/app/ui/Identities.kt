/*
 * Wraps UnifiedSession's identity calls so that failures come back as values instead of thrown
 * exceptions. loadIdentities runs on the caller's thread, while switchIdentity moves its call onto
 * the IO dispatcher and then calls onDone on the caller's context.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.IdentityOption
import cn.pelraria.app.data.UnifiedSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉取可切换身份；失败不抛出，以第二项交回错误。 */
fun loadIdentities(session: UnifiedSession): Pair<List<IdentityOption>, Throwable?> =
    runCatching { session.fetchIdentities() }.fold({ it to null }, { emptyList<IdentityOption>() to it })

/** 在 IO 线程换票切换身份，再把错误（成功为 null）交给 [onDone]。无门店名按 null 存。 */
suspend fun switchIdentity(
    session: UnifiedSession, role: String, orgId: String?, label: String, orgName: String?, onDone: (Throwable?) -> Unit,
) {
    val e = withContext(Dispatchers.IO) {
        // ifEmpty turns only "" into null. A name made of spaces is passed on unchanged.
        runCatching { session.switchIdentity(role, orgId, label, orgName?.ifEmpty { null }) }.exceptionOrNull()
    }
    onDone(e)
}
