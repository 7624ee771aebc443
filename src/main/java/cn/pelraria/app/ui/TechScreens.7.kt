package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is one part of a larger set of top-level helpers for the tech screens.
// It holds small state readers and writers for the shift, dispatch and income screens,
// plus the loader that fetches shift rows in the background.
private fun readShiftRows(state: MutableState<List<UnifiedRepo.ShiftRow>>) = state.value

private fun readTechShiftFlag(state: MutableState<Boolean>) = state.value

private fun writeTechShiftFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readTechShiftText(state: MutableState<String>) = state.value

private fun readTechShiftQuery(state: MutableState<String>) = state.value

private fun readTechShiftFilter(state: MutableState<String>) = state.value

/**
 * Returns at once; rows is filled later, when the launched coroutine finishes. If scope is
 * cancelled before then, rows keeps its old value.
 */
private fun loadTechShifts(
    scope: CoroutineScope,
    repo: UnifiedRepo,
    rows: MutableState<List<UnifiedRepo.ShiftRow>>
) {
    scope.launch {
        // The repository call runs on the IO dispatcher; the write below resumes on the scope's
        // own dispatcher once withContext returns.
        val result = withContext(Dispatchers.IO) { repo.loadShiftRows() }
        // A failed load writes an empty list, so earlier rows are cleared, not kept, and the error
        // is dropped: readers cannot tell failure from having no shifts.
        writeShiftRows(rows, result.getOrElse { emptyList() })
    }
}

private fun writeDispatchRows(state: MutableState<List<UnifiedRepo.DispatchRow>>, value: List<UnifiedRepo.DispatchRow>) { state.value = value }

private fun writeDispatchText(state: MutableState<String>, value: String) { state.value = value }

private fun writeDispatchFilter(state: MutableState<String>, value: String) { state.value = value }

private fun writeWalletSummary(state: MutableState<UnifiedRepo.WalletSummary>, value: UnifiedRepo.WalletSummary) { state.value = value }

private fun writeWithdrawRows(state: MutableState<List<UnifiedRepo.WithdrawRow>>, value: List<UnifiedRepo.WithdrawRow>) { state.value = value }

private fun writeIncomeStatus(state: MutableState<String>, value: String) { state.value = value }

private fun writeIncomeNote(state: MutableState<String>, value: String) { state.value = value }

private fun writeIncomeRange(state: MutableState<String>, value: String) { state.value = value }

private fun writeIncomePeriod(state: MutableState<String>, value: String) { state.value = value }

private fun writeIncomeSort(state: MutableState<String>, value: String) { state.value = value }

private fun writeShiftRows(state: MutableState<List<UnifiedRepo.ShiftRow>>, value: List<UnifiedRepo.ShiftRow>) { state.value = value }

private fun writeTechShiftText(state: MutableState<String>, value: String) { state.value = value }

private fun writeTechShiftQuery(state: MutableState<String>, value: String) { state.value = value }

private fun writeTechShiftFilter(state: MutableState<String>, value: String) { state.value = value }
