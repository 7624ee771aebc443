/*
 * Loads the dispatch list from the repository, turning any thrown error into a failed Result
 * instead of rethrowing it.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchDispatchList(repo: UnifiedRepo): Result<List<UnifiedRepo.DispatchRow>> = try { Result.success(repo.techDispatchList()) } catch (e: Throwable) { Result.failure(e) }
