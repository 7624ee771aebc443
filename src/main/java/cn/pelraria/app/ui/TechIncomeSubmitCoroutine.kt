/*
 * Runs one withdrawal submission. withdrawRequest runs on the IO dispatcher, and the rest
 * continues back on the caller's context: it sets the message, hides the form, clears the amount,
 * and then reloads the wallet and records through techIncomeScreenLoad.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TechIncomeSubmitCoroutine(
    private val repo: UnifiedRepo,
    private val amt: Double,
    private val acctType: MutableState<String>,
    private val accountName: MutableState<String>,
    private val accountNo: MutableState<String>,
    private val msg: MutableState<String?>,
    private val showForm: MutableState<Boolean>,
    private val amount: MutableState<String>,
    private val scope: CoroutineScope,
    private val wallet: MutableState<UnifiedRepo.WalletSummary?>,
    private val records: MutableState<List<UnifiedRepo.WithdrawRow>>,
) {
    suspend operator fun invoke() {
        val r = withContext(Dispatchers.IO) {
            withdrawRequest(
                repo,
                amt,
                acctType,
                accountName,
                accountNo
            )
        }
        // Only a non-null value counts as success. A failure, or a success that holds null, gets
        // the failure text with the exception message, which prints as "null" when there is none.
        setMessage(msg, if (r.getOrNull() != null) "提现申请已提交，等待财务审批" else "提交失败：${r.exceptionOrNull()?.message}")
        // The form closes and the amount resets whether the submission succeeded or not.
        writeFlag(showForm, false)
        writeIncomeAmount(amount, "")
        techIncomeScreenLoad(
            scope,
            repo,
            wallet,
            records,
            msg
        )
    }
}
