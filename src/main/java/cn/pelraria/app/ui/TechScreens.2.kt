package cn.pelraria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.UnifiedRepo
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.ui.theme.brandInk
import cn.pelraria.app.ui.theme.brandPrimary
import cn.pelraria.app.ui.theme.inkMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 技师角色子屏：按 tab 分发。
 */
@Composable
internal fun TechHost(tab: String, session: UnifiedSession) {
    // Any tab other than these two renders nothing.
    when (tab) {
        "dispatch" -> TechDispatchScreen(session)
        "records" -> TechRecordsScreen(session)
    }
}

/** 技师"我的派单"：列表 + 状态流转按钮（被指派/待分派→接单，在途→到达，到达→开始服务，服务中→完成）。 */
@Composable
private fun TechDispatchScreen(session: UnifiedSession) {
    // The repo is created once and kept for as long as this screen stays in composition.
    val repo = remember { UnifiedRepo(session) }
    val rows = remember { mutableStateOf<List<UnifiedRepo.DispatchRow>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val busyId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The Unit key makes the first load run once on entry; after that, only the refresh link
    // reloads.
    LaunchedEffect(Unit) {
        reloadDispatch(scope, loading, error, repo, rows)
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("我的派单", color = brandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("刷新", color = brandPrimary, modifier = Modifier.clickable { reloadDispatch(scope, loading, error, repo, rows) })
        }
        Spacer(Modifier.height(12.dp))
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        if (loading.value) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        // The empty-list text waits until loading ends, so it never shows alongside the spinner.
        if (!loading.value && rows.value.isEmpty()) {
            Text("暂无派单", color = inkMuted, fontSize = 14.sp)
        }
        rows.value.forEach { row ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // A blank service name falls back to a generic label, so the card title is
                        // never empty.
                        Text(row.serviceName.ifBlank { "服务单" }, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text(row.statusText, color = brandPrimary, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("单号 ${row.tradeNo}", color = inkMuted, fontSize = 12.sp)
                    if (row.address.isNotBlank()) {
                        Text(row.address, fontSize = 13.sp)
                    }
                    if (row.expectTime.isNotBlank()) {
                        Text("预约 ${row.expectTime}", color = inkMuted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    // 状态流转按钮：被指派/待分派可接单，其后 在途→到达→服务中→完成。
                    if (listOf("ASSIGNED", "PENDING").contains(row.status)) {
                        Button(
                            enabled = busyId.value != row.id,
                            onClick = {
                                busyId.value = row.id
                                scope.launch {
                                    try {
                                        repo.acceptDispatch(row.appId, row.id)
                                    } catch (e: Exception) {
                                        error.value = e.message
                                    } finally {
                                        // Clearing in finally re-enables the button whether the
                                        // call succeeded or failed.
                                        busyId.value = null
                                    }
                                    // The reload runs after both success and failure, so the list
                                    // shows the server's current status.
                                    reloadDispatch(scope, loading, error, repo, rows)
                                }
                            },
                        ) {
                            Text(if (busyId.value == row.id) "处理中…" else "接单")
                        }
                    } else {
                        // Each pair holds the target status sent to the server and the button
                        // label. Any other status, such as DONE, gets no button.
                        val next = when (row.status) {
                            "EN_ROUTE" -> "ARRIVED" to "确认到达"
                            "ARRIVED" -> "SERVING" to "开始服务"
                            "SERVING" -> "DONE" to "完成服务"
                            else -> null
                        }
                        if (next != null) {
                            Button(
                                enabled = busyId.value != row.id,
                                onClick = {
                                    busyId.value = row.id
                                    scope.launch {
                                        try {
                                            repo.updateDispatchStatus(row.appId, row.id, next.first)
                                        } catch (e: Exception) {
                                            error.value = e.message
                                        } finally {
                                            busyId.value = null
                                        }
                                        // The reload runs after both success and failure, so the
                                        // list shows the server's current status.
                                        reloadDispatch(scope, loading, error, repo, rows)
                                    }
                                },
                            ) {
                                Text(if (busyId.value == row.id) "处理中…" else next.second)
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun reloadDispatch(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: UnifiedRepo,
    rows: MutableState<List<UnifiedRepo.DispatchRow>>,
) {
    // Each call starts its own coroutine. The caller does not wait for the list to arrive.
    scope.launch {
        loading.value = true
        // A message from an earlier load is cleared before fetching.
        error.value = null
        try {
            rows.value = repo.fetchDispatchList()
        } catch (e: Exception) {
            // On failure, rows keeps the previous list, so earlier cards stay visible under the
            // message.
            error.value = e.message
        } finally {
            // Setting this in finally stops the spinner even when the fetch throws.
            loading.value = false
        }
    }
}
