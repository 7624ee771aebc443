/*
 * Fetches the bizOverview JSON, wrapping any thrown exception in a failed Result.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo
import org.json.JSONObject

suspend fun bizOverviewRequest(repo: UnifiedRepo): Result<JSONObject> = runCatching { repo.bizOverview() }
