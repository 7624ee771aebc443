/*
 * Handles the withdrawal form's submit click by validating the amount and both account fields, and
 * launches a submission in the given scope only if all of them pass. Every form field is a shared
 * MutableState holder, handed unchanged to TechIncomeSubmitCoroutine, which writes the outcome
 * back into them.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TechIncomeSubmitClick(
    private val scope: CoroutineScope,
    private val amount: MutableState<String>,
    private val accountName: MutableState<String>,
    private val accountNo: MutableState<String>,
    private val msg: MutableState<String?>,
    private val repo: UnifiedRepo,
    private val acctType: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val wallet: MutableState<UnifiedRepo.WalletSummary?>,
    private val records: MutableState<List<UnifiedRepo.WithdrawRow>>,
) {
    operator fun invoke() {
        // Text that does not parse becomes 0.0, so "abc" or an empty field fails the amt <= 0
        // check, just like "0" or "-5".
        val amt = readIncomeAmount(amount).toDoubleOrNull() ?: 0.0
        if (amt <= 0 || readAccountName(accountName).isBlank() || readAccountNo(
                accountNo
            ).isBlank()
        ) {
            setMessage(msg, "请填完整金额与收款信息")
            return
        }
        // Validation runs synchronously on the click; only the network work and the later state
        // updates run inside the launched coroutine.
        scope.launch {
            TechIncomeSubmitCoroutine(
                repo,
                amt,
                acctType,
                accountName,
                accountNo,
                msg,
                showForm,
                amount,
                scope,
                wallet,
                records
            ).invoke()
        }
    }
}
