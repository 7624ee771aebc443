/*
 * Fetches dispatch board rows, turning any thrown exception into a failed Result.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo

suspend fun bizDispatchRequest(repo: UnifiedRepo): Result<List<UnifiedRepo.DispatchBoardRow>> = runCatching { repo.bizDispatch() }
