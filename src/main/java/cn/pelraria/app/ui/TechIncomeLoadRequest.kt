/*
 * Fetches the tech wallet and its withdrawal list as one pair, with any exception captured in a
 * Result.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope

internal class TechIncomeLoadRequest(
    private val repo: UnifiedRepo,
) {
    suspend operator fun invoke(scope: CoroutineScope) = runCatching {
        repo.techWallet() to repo.techWithdrawals()
    }
}
