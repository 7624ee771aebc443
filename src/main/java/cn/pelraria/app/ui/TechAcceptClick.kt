/*
 * Handles an accept click on a dispatch row: it marks the row busy, runs techAccept off the main
 * thread, clears the mark and then reloads the list through techDispatchReload.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TechAcceptClick(
    private val row: UnifiedRepo.DispatchRow,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val repo: UnifiedRepo,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val rows: MutableState<List<UnifiedRepo.DispatchRow>>,
) : () -> Unit {
    override fun invoke() {
        // Mark the row as busy while the accept request runs
        busyId.value = row.id
        scope.launch {
            withContext(Dispatchers.IO) { repo.techAccept(row.id) }
            // withContext resumes on the scope's own dispatcher, so this state write and the
            // reload start there, not on IO.
            busyId.value = null
            techDispatchReload(scope, loading, err, repo, rows)
        }
    }
}
