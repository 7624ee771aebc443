package cn.pelraria.app.ui

import cn.pelraria.app.data.UnifiedRepo

suspend fun bizTodoRequest(repo: UnifiedRepo): Result<List<UnifiedRepo.TodoRow>> = runCatching { repo.bizTodos() }
