/*
 * Submits a withdrawal using the amount plus the account type, name and number states, each read
 * once at call time, and wraps the repository's reply or any thrown error in a Result.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState
import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.withdrawRequest(
    repo: UnifiedRepo, amt: Double, acctType: MutableState<String>, accountName: MutableState<String>, accountNo: MutableState<String>,
): Result<String> = try {
    // The last techWithdraw parameter keeps its default value.
    Result.success(repo.techWithdraw(amt, acctType.value, accountName.value, accountNo.value))
} catch (e: Throwable) { Result.failure(e) }
