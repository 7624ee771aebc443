/*
 * Handles a status-change click on a dispatch row in the same way as the accept flow: it marks the
 * row busy, sends next.first through techDispatchStatus on the IO dispatcher, clears the busy
 * mark, then reloads rows, loading and err through techDispatchReload.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TechDispatchClick(
    private val row: UnifiedRepo.DispatchRow,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val repo: UnifiedRepo,
    private val next: Pair<String, String>,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val rows: MutableState<List<UnifiedRepo.DispatchRow>>,
) : () -> Unit {
    override fun invoke() {
        // Mark the row as busy while the status change runs
        busyId.value = row.id
        scope.launch {
            withContext(Dispatchers.IO) { repo.techDispatchStatus(row.id, next.first) }
            // Reset before the reload, so the button shows its label again while the list
            // refreshes.
            busyId.value = null
            techDispatchReload(scope, loading, err, repo, rows)
        }
    }
}
