/*
 * Calls the repository's shift report with the timestamp and the session's active org id, using an
 * empty string when that id is null, and captures any exception in a Result.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo
import cn.pelraria.app.data.UnifiedSession
import kotlinx.coroutines.CoroutineScope

internal class TechShiftReportRequest(
    private val repo: UnifiedRepo,
    private val session: UnifiedSession,
    private val iso: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) = runCatching {
        repo.techReportShift(session.activeOrgId ?: "", iso)
    }
}
