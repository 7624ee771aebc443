/*
 * Submits one shift report. TechShiftReportRequest runs on the IO dispatcher, the result is then
 * written to msg, the report form is hidden whatever the outcome, and loadTechShifts is called
 * with the scope to refresh rows.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import cn.pelraria.app.data.UnifiedSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TechShiftReportCoroutine(
    private val repo: UnifiedRepo,
    private val session: UnifiedSession,
    private val iso: String,
    private val msg: MutableState<String>,
    private val showReport: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val rows: MutableState<List<UnifiedRepo.ShiftRow>>,
) {
    suspend operator fun invoke() {
        // If the call returns false, exceptionOrNull() is null, so the failure text ends in
        // "null". Any exception from the repository arrives here as a failed Result instead of
        // propagating.
        val r = withContext(Dispatchers.IO) {
            TechShiftReportRequest(
                repo,
                session,
                iso
            ).invoke(this)
        }
        // A successful call that returns false is reported as a failure
        writeTechShiftText(msg, if (r.getOrDefault(false)) "报班已提交" else "报班失败：${r.exceptionOrNull()?.message}")
        writeTechShiftFlag(showReport, false)
        loadTechShifts(
            scope,
            repo,
            rows
        )
    }
}
