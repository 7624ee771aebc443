package cn.pelraria.app.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.UnifiedRepo
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.InkMuted
import cn.pelraria.app.ui.theme.Ivory
import kotlinx.coroutines.launch

/**
 * 技师端：排班。展示班次列表，支持报班与取消报班。
 */
@Composable
private fun TechShiftScreen(session: UnifiedSession) {
    // Without keys, remember keeps the first repo, so a later session passed in is not used.
    val repo = remember { UnifiedRepo(session) }
    var rows by remember { mutableStateOf<List<UnifiedRepo.ShiftRow>>(emptyList()) }
    var reportShown by remember { mutableStateOf(false) }
    var date by remember { mutableStateOf("") }
    var hour by remember { mutableStateOf("10") }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Reloads the shift list into rows.
    fun load() {
        scope.launch {
            // On failure, rows keep their previous value and no message is set.
            repo.listShifts(weeks = 1, daysInPast = 0).onSuccess { rows = it }
        }
    }

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("排班", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = BrandInk)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { reportShown = !reportShown }) { Text(if (reportShown) "收起" else "报班") }
        }
        Spacer(Modifier.height(12.dp))
        msg?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

        if (reportShown) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Ivory),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text("报班（ISO 日期 + 小时，+08 时区）", fontSize = 12.sp, color = InkMuted)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = date,
                        onValueChange = { d: String -> date = d },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("日期 YYYY-MM-DD") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = hour,
                        onValueChange = { h: String -> hour = h },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("开始小时 HH") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Builds the start as date + "T" + two-digit hour + ":00:00+08:00". For
                    // example, hour "9" becomes "09:00:00+08:00". The date text is inserted as
                    // typed. Each press first clears msg, so only the latest attempt's error
                    // shows.
                    Button(
                        onClick = {
                            msg = null
                            val isoStart = "${date}T${hour.padStart(2, '0')}:00:00+08:00"
                            scope.launch {
                                // Catches exceptions thrown outside the returned Result. A Result
                                // failure and a thrown exception both end up in msg the same way.
                                try {
                                    // On success, the form closes and the list reloads. On
                                    // failure, the form stays open with its inputs kept, so the
                                    // user can retry.
                                    repo.submitShift(isoStart, requestClock = false).fold(
                                        onSuccess = { reportShown = false; load() },
                                        onFailure = { msg = "报班失败(${it.message})" },
                                    )
                                } catch (e: Exception) {
                                    msg = "报班失败(${e.message})"
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("提交报班") }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // This also shows before the first load finishes and after a first load that fails.
        if (rows.isEmpty()) Text("暂无班次", color = InkMuted)
        for (s in rows) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text("${s.date} ${s.slotStart}-${s.slotEnd}", fontWeight = FontWeight.Bold)
                        Text("状态 ${s.status}", fontSize = 12.sp, color = InkMuted)
                    }
                    // Only CONFIRMED shifts offer a cancel button.
                    if (s.status == "CONFIRMED") {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The cancel result is not checked. The list reloads either
                                    // way, so rows always show the state the server returns.
                                    repo.cancelShift(s.id)
                                    load()
                                }
                            },
                        ) { Text("取消") }
                    }
                }
            }
        }
    }
}
