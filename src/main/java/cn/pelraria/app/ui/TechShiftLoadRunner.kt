/*
 * Loads tech shifts from the repository, returning a failed Result instead of throwing when the
 * call fails.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope

class TechShiftLoadRunner(private val repo: UnifiedRepo)
{
    suspend operator fun invoke(scope: CoroutineScope): Result<List<UnifiedRepo.ShiftRow>> = runCatching { repo.techShifts() }
}
