/*
 * Gives a shift row a no-argument action that, on the supplied scope, calls repo.techLeaveShift
 * with the row's id and a fixed reason, then runs loadTechShifts on the shared rows state.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TechShiftLeaveAction(private val scope: CoroutineScope, private val repo: UnifiedRepo, private val row: UnifiedRepo.ShiftRow, private val rows: MutableState<List<UnifiedRepo.ShiftRow>>) : () -> Unit
{
    override fun invoke() {
                // withContext suspends until the IO call returns, so the reload starts only after
                // it finishes.
                scope.launch { withContext(Dispatchers.IO) { repo.techLeaveShift(row.id, "个人请假") }; loadTechShifts(scope, repo, rows) }
    }
}
