/*
 * Handles the shift-report click by validating the date and hour fields, building a timestamp from
 * them, and launching TechShiftReportCoroutine with it in the given scope. Invalid input only
 * writes a message into msg and launches nothing.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import cn.pelraria.app.data.UnifiedSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TechShiftReportClick(
    private val scope: CoroutineScope,
    private val hour: MutableState<String>,
    private val date: MutableState<String>,
    private val msg: MutableState<String>,
    private val repo: UnifiedRepo,
    private val session: UnifiedSession,
    private val showReport: MutableState<Boolean>,
    private val rows: MutableState<List<UnifiedRepo.ShiftRow>>,
) {
    operator fun invoke() {
        val h = readTechShiftText(hour).toIntOrNull()
        // The hour must parse as an integer in 0..23, so "24" or "7.5" is rejected. The date is
        // only checked for being non-blank, not for its format. Hour 7 is padded to "07".
        if (readTechShiftText(date).isBlank() || h == null || h !in 0..23) {
            writeTechShiftText(msg, "请填有效日期与小时")
            return
        }
        // ISO-8601 timestamp on the full hour at UTC+8
        val iso = "${readTechShiftText(date)}T${String.format("%02d", h)}:00:00+08:00"
        scope.launch {
            TechShiftReportCoroutine(
                repo,
                session,
                iso,
                msg,
                showReport,
                scope,
                rows
            ).invoke()
        }
    }
}
