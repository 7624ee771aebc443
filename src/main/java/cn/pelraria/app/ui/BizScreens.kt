/*
 * Renders the store-manager tabs in Compose. BizTab picks one screen by tab key. Each data screen
 * builds its own UnifiedRepo from the session, loads once on the IO dispatcher inside a
 * LaunchedEffect, and then draws the rows as cards. Results are read with getOrNull, so a request
 * that yields no value looks the same as an empty one. The dispatch screen also hosts
 * BizRedeemCard, which shares that screen's repo to post a redeem code. All state lives in
 * remember, so leaving a tab drops it and coming back loads again.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted
import cn.pelraria.app.ui.theme.Ivory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps five known keys to screens, and any other key falls to the placeholder personal-center
 * page. Only the chosen branch is composed, so switching keys disposes the old screen along with
 * its remembered state and its running effect.
 */
@Composable
fun BizTab(session: UnifiedSession, tabKey: String) {
    when (tabKey) {
        "overview" -> BizOverviewScreen(session)
        "tech" -> BizTechRosterScreen(session)
        "dispatch" -> BizDispatchScreen(session)
        "todo" -> BizTodoScreen(session)
        "income" -> BizIncomeScreen()
        else -> PlaceholderBiz("我的", "店长个人中心（P2）")
    }
}

/**
 * Centers a bold title over a muted note. Only the fallback tab uses it.
 */
@Composable
private fun PlaceholderBiz(title: String, note: String) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = BrandInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(note, color = InkMuted, fontSize = 13.sp)
    }
}

@Composable
private fun BizOverviewScreen(session: UnifiedSession) {
    // remember has no key here, so the repo is built once from the session seen at first
    // composition and is kept across recompositions.
    val repo = remember { UnifiedRepo(session) }
    var text by remember { mutableStateOf("加载中…") }
    // Keyed on Unit, the load runs once when the screen enters composition, not on each
    // recomposition. Only the request runs on Dispatchers.IO; the state write happens back in the
    // effect's own context.
    LaunchedEffect(Unit) {
        val r = withContext(Dispatchers.IO) { bizOverviewRequest(repo) }
        // Shows the loaded value's toString(2) text as it is. When getOrNull gives null, the fixed
        // no-data text replaces the loading text.
        text = r.getOrNull()?.toString(2) ?: "暂无数据"
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Text("经营概览", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(text, color = InkMuted, fontSize = 12.sp)
    }
}

@Composable
private fun BizTechRosterScreen(session: UnifiedSession) {
    val repo = remember { UnifiedRepo(session) }
    // rows starts empty, so the empty-roster text shows while the request runs, as well as when it
    // yields nothing.
    var rows by remember { mutableStateOf<List<UnifiedRepo.TechRosterRow>>(emptyList()) }
    LaunchedEffect(Unit) {
        val r = withContext(Dispatchers.IO) { bizTechRosterRequest(repo) }
        rows = r.getOrNull().orEmpty()
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Text("技师", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        if (rows.isEmpty()) Text("暂无在岗技师", color = InkMuted)
        rows.forEach { row ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // A blank grade text falls back to the fixed label 技师 after the name.
                        Text("${row.name} · ${row.gradeText.ifBlank { "技师" }}", fontWeight = FontWeight.Bold)
                        Text(row.phone, color = InkMuted, fontSize = 12.sp)
                    }
                    // Prefers the readable state text and falls back to the raw state code when
                    // that text is blank.
                    Text(row.stateText.ifBlank { row.state }, color = BrandPrimary, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun BizDispatchScreen(session: UnifiedSession) {
    val repo = remember { UnifiedRepo(session) }
    var rows by remember { mutableStateOf<List<UnifiedRepo.DispatchBoardRow>>(emptyList()) }
    // loading separates "not answered yet" from "answered with no rows". The spinner shows first,
    // and the empty text appears only after the request ends, whether it failed or returned
    // nothing.
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        val r = withContext(Dispatchers.IO) { bizDispatchRequest(repo) }
        rows = r.getOrNull().orEmpty()
        loading = false
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Text("派单看板", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // Shares this screen's repo. A redeem does not reload the board below it.
        BizRedeemCard(repo = repo)
        Spacer(Modifier.height(12.dp))
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        if (!loading && rows.isEmpty()) Text("暂无派单", color = InkMuted)
        rows.forEach { row ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(row.serviceName.ifBlank { "服务单" }, fontWeight = FontWeight.Bold)
                    Text(
                        "会员 ${row.memberName.ifBlank { "—" }} · 技师 ${row.techName.ifBlank { "待派" }}",
                        color = InkMuted,
                        fontSize = 12.sp
                    )
                    // The amount is formatted to two decimals, so 12.5 shows as ¥12.50. A blank
                    // status text falls back to the raw status.
                    Text(
                        "${row.statusText.ifBlank { row.status }} · ¥${"%.2f".format(row.amount)}",
                        color = BrandPrimary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun BizRedeemCard(repo: UnifiedRepo) {
    // code and msg live only while this card is composed. msg keeps the last outcome until the
    // next redeem replaces it.
    var code by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Ivory)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("核销", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("核销码") },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            // The field text is captured in sent before launching, so the later comparison can
            // tell whether the field changed during the call.
            Button(
                onClick = {
                    val sent = code
                    scope.launch {
                        // Sends the field text as typed at the click, untrimmed. The button only
                        // checks that it is not blank.
                        val r = withContext(Dispatchers.IO) { runCatching { check(repo.bizRedeem(sent)) { "核销失败" } } }
                        // bizRedeem's Boolean goes through check, so false becomes an exception
                        // carrying the failure text, and runCatching folds that case and any
                        // exception thrown by the call into one result. A thrown exception shows
                        // its own message, and one without a message shows the generic failure
                        // text.
                        msg = if (r.isSuccess) "核销成功" else (r.exceptionOrNull()?.message ?: "核销失败")
                        // The code is cleared only on success, so a failed code stays in the field
                        // for retry; a code typed while the call ran stays too.
                        if (r.isSuccess && code == sent) code = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = code.isNotBlank()
            ) { Text("核销") }
            // Nothing shows here until the first redeem finishes.
            msg?.let { Text(it, color = BrandPrimary, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun BizTodoScreen(session: UnifiedSession) {
    val repo = remember { UnifiedRepo(session) }
    // As on the roster screen, the empty text shows during loading and after an empty or failed
    // request.
    var rows by remember { mutableStateOf<List<UnifiedRepo.TodoRow>>(emptyList()) }
    LaunchedEffect(Unit) {
        val r = withContext(Dispatchers.IO) { bizTodoRequest(repo) }
        rows = r.getOrNull().orEmpty()
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Text("待办", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        if (rows.isEmpty()) Text("暂无待办", color = InkMuted)
        rows.forEach { row ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                    // A blank title falls back to the raw type. The title takes the remaining
                    // width, which pushes the count to the right edge.
                    Text(row.title.ifBlank { row.type }, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(row.count.toString(), color = BrandPrimary, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun BizIncomeScreen() {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Text("收入与钱包", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Ivory)
        ) {
            Text(
                "需门店后台 JWT（storeApiToken）与 PC 店长端登录态对齐。可在 PC 登录门店管理车端，或与管理员约定独立门店账号。",
                Modifier.padding(12.dp),
                color = InkMuted,
                fontSize = 12.sp
            )
        }
    }
}
