package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readWallet(state: MutableState<UnifiedRepo.WalletSummary?>): UnifiedRepo.WalletSummary? = state.value

private fun readRecords(state: MutableState<List<UnifiedRepo.WithdrawRow>>): List<UnifiedRepo.WithdrawRow> = state.value

fun readFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText1(state: MutableState<String>): String = state.value
fun readText2(state: MutableState<String>): String = state.value
fun readText3(state: MutableState<String>): String = state.value
fun readText4(state: MutableState<String>): String = state.value
private fun readText5(state: MutableState<String>): String = state.value

// Loads the wallet summary and withdraw records off the main thread; on failure the error message is shown.
fun techIncomeScreenLoad(
    scope: CoroutineScope,
    repo: UnifiedRepo,
    walletState: MutableState<UnifiedRepo.WalletSummary?>,
    recordsState: MutableState<List<UnifiedRepo.WithdrawRow>>,
    messageState: MutableState<String?>
) {
    scope.launch {
        // Only the fetch runs on the IO dispatcher. The state writes below run after withContext
        // returns, on the scope's own dispatcher.
        val result = withContext(Dispatchers.IO) { fetchWalletData(repo) }
        // Wallet and records are replaced together and only on success. A failure leaves both at
        // their previous values.
        result.onSuccess { (wallet, records) ->
            setWalletSummary(walletState, wallet)
            setWithdrawRows(recordsState, records)
        }
        // The exception message can be null, and the nullable message state stores it as is.
        result.onFailure { setMessage(messageState, it.message) }
    }
}
