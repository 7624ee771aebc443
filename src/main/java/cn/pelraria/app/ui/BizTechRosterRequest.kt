/*
 * Fetches tech roster rows; a thrown exception becomes a failed Result instead.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo

suspend fun bizTechRosterRequest(repo: UnifiedRepo): Result<List<UnifiedRepo.TechRosterRow>> = runCatching { repo.bizTechRoster() }
