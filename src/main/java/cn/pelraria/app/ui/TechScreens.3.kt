package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import cn.pelraria.app.data.UnifiedRepo.DispatchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State readers and the reload routine for the tech dispatch screen.
private fun techDispatchRows(state: MutableState<List<DispatchRow>>): List<DispatchRow> = state.value
private fun techDispatchLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setTechDispatchLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun techDispatchError(state: MutableState<String?>): String? = state.value

internal fun techDispatchErrorText(state: MutableState<String?>): String? = techDispatchError(state)

internal fun techDispatchReload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: UnifiedRepo,
    rows: MutableState<List<DispatchRow>>,
) {
    // Set before launching, so the screen shows loading and drops any earlier error immediately.
    setTechDispatchLoading(loading, true); setTechDispatchError(error, null)
    scope.launch {
        // The load runs on the IO dispatcher, and any exception becomes a failure result instead
        // of escaping the coroutine.
        val r = withContext(Dispatchers.IO) { kotlin.runCatching { loadDispatchRows(repo) } }
        setTechDispatchLoading(loading, false)
        // On failure the previous rows stay as they were, and the fixed text is shown when the
        // exception has no message.
        r.onSuccess { setTechDispatchRows(rows, it) }.onFailure { setTechDispatchError(error, it.message ?: "加载失败") }
    }
}
