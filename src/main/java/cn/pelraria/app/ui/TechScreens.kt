/*
 * Renders the technician screens of the app in Compose. TechTab and TechHost map a tab key to a
 * dispatch list, an income and withdrawal screen, or a shift screen, and TechTab sends any other
 * key to a placeholder. Each screen builds its own UnifiedRepo from the session and keeps its data
 * in remembered state. It loads that data once through LaunchedEffect and runs repository calls on
 * Dispatchers.IO inside the composable's coroutine scope, writing the results back to state when
 * they return. After an action such as accepting or advancing a dispatch, submitting a withdrawal,
 * reporting a shift or leaving one, the screen fetches again from the repository instead of
 * editing its list in place. The top-level helpers at the end wrap MutableState reads and writes
 * and provide reload routines that take the state holders as parameters.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import cn.pelraria.app.data.UnifiedRepo.DispatchRow
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted
import cn.pelraria.app.ui.theme.Ivory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Picks the content for the selected tech tab; tabs without a screen yet show a placeholder panel.
@Composable
fun TechTab(session: UnifiedSession, tabKey: String) = when (tabKey) {
    "income"   -> TechIncomeScreen(session)
    "shift"    -> TechShiftScreen(session)
    "dispatch" -> TechDispatchScreen(session)
    "academy"  -> Placeholder("学院", "课程与培训模块（P2）")
    else       -> Placeholder("我的", "技师个人中心（P2）")
}

/**
 * Centers a bold title above a muted note across the whole available area; TechTab uses it for the
 * tab keys that have no screen of their own.
 */
@Composable
private fun Placeholder(title: String, note: String) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
) {
    // The title uses the brand ink color and the note uses the muted color, so the note reads as
    // secondary text.
    Text(title, color = BrandInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Text(note, color = InkMuted, fontSize = 13.sp)
}

/**
 * 技师角色子屏：按 tab 分发。
 */
@Composable
internal fun TechHost(tab: String, session: UnifiedSession) {
    // Only "dispatch" and "records" render anything, and "records" opens the income screen because
    // that screen lists withdrawal records; any other tab value leaves this host empty.
    when (tab) {
        "dispatch" -> TechDispatchScreen(session)
        "records" -> TechIncomeScreen(session)
    }
}

/** 技师"我的派单"：列表 + 状态流转按钮（被指派/待分派→接单，在途→到达，到达→开始服务，服务中→完成）。 */
@Composable
private fun TechDispatchScreen(session: UnifiedSession) {
    // remember has no key here, so the repository is built once per screen instance from the first
    // session passed in and kept across recompositions.
    val repo = remember { UnifiedRepo(session) }
    val rows = remember { mutableStateOf<List<UnifiedRepo.DispatchRow>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the id of the row whose action is in flight; it disables only that row's button and
    // changes its label, so buttons on other rows stay clickable.
    val busyId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // later recompositions; reloadDispatch launches into scope, so the effect itself returns at
    // once.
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
            Text("我的派单", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // A manual refresh runs the same reload; tapping again while one is running starts a
            // second coroutine, and whichever finishes last writes rows.
            Text("刷新", color = BrandPrimary, modifier = Modifier.clickable { reloadDispatch(scope, loading, error, repo, rows) })
        }
        Spacer(Modifier.height(12.dp))
        // A failed reload leaves the previous rows on screen below this message, because
        // reloadDispatch writes rows only on success.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        if (loading.value) {
            // The spinner appears above any rows already loaded, so old cards stay visible while a
            // refresh runs.
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        // The empty text waits until loading is false, so it does not flash before the first fetch
        // finishes.
        if (!loading.value && rows.value.isEmpty()) {
            Text("暂无派单", color = InkMuted, fontSize = 14.sp)
        }
        rows.value.forEach { row ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // A blank service name falls back to the generic order label so the card
                        // header is never empty.
                        Text(row.serviceName.ifBlank { "服务单" }, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text(row.statusText, color = BrandPrimary, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    // The trade number is always shown, while the address and the appointment time
                    // are shown only when they are not blank.
                    Text("单号 ${row.tradeNo}", color = InkMuted, fontSize = 12.sp)
                    if (row.address.isNotBlank()) {
                        Text(row.address, fontSize = 13.sp)
                    }
                    if (row.expectTime.isNotBlank()) {
                        Text("预约 ${row.expectTime}", color = InkMuted, fontSize = 12.sp)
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
                                        // The accept call runs on IO, and any exception becomes
                                        // the error text; finally clears busyId so the button is
                                        // enabled again even after a failure.
                                        withContext(Dispatchers.IO) { repo.techAccept(row.id) }
                                    } catch (e: Exception) {
                                        error.value = e.message
                                    } finally {
                                        busyId.value = null
                                    }
                                    // The reload runs after both success and failure, so the card
                                    // shows the status the server now holds instead of an assumed
                                    // one.
                                    reloadDispatch(scope, loading, error, repo, rows)
                                }
                            },
                        ) {
                            Text(if (busyId.value == row.id) "处理中…" else "接单")
                        }
                    } else {
                        // Maps the current status to a pair of target status and button label; for
                        // example, a row in ARRIVED sends SERVING and shows 开始服务. DONE or any
                        // other status gives null and no button.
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
                                            // next.first is the target status code sent to the
                                            // repository; next.second only labels the button.
                                            withContext(Dispatchers.IO) { repo.techDispatchStatus(row.id, next.first) }
                                        } catch (e: Exception) {
                                            error.value = e.message
                                        } finally {
                                            busyId.value = null
                                        }
                                        reloadDispatch(scope, loading, error, repo, rows)
                                    }
                                },
                            ) {
                                // The label switches to the in-progress text only on the row whose
                                // id matches busyId.
                                Text(if (busyId.value == row.id) "处理中…" else next.second)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches the dispatch list into rows in a new coroutine on scope. loading turns true inside that
 * coroutine, so it changes only once the coroutine starts.
 */
private fun reloadDispatch(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: UnifiedRepo,
    rows: MutableState<List<UnifiedRepo.DispatchRow>>,
) {
    scope.launch {
        loading.value = true
        // The old error is cleared at the start of each reload, so a message stays up only until
        // the next reload begins.
        error.value = null
        try {
            // fetchDispatchList returns a Result that getOrThrow unwraps, so a failure reaches the
            // catch below and rows keep their previous value.
            rows.value = withContext(Dispatchers.IO) { fetchDispatchList(repo) }.getOrThrow()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // finally clears loading on success and on failure alike, so the spinner cannot stay
            // up after an exception.
            loading.value = false
        }
    }
}

// State readers and the reload routine for the tech dispatch screen.
private fun techDispatchRows(state: MutableState<List<DispatchRow>>): List<DispatchRow> = state.value
/**
 * A thin getter and setter pair over MutableState; reading value inside a composable still
 * registers the read for recomposition.
 */
private fun techDispatchLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setTechDispatchLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun techDispatchError(state: MutableState<String?>): String? = state.value
private fun setTechDispatchError(state: MutableState<String?>, v: String?) { state.value = v }

/**
 * Gives callers outside the private helpers the current dispatch error text, or null when there is
 * none.
 */
internal fun techDispatchErrorText(state: MutableState<String?>): String? = techDispatchError(state)

/**
 * Unlike reloadDispatch, this sets loading and clears error synchronously before launching, so
 * both changes are already in place when the call returns.
 */
internal fun techDispatchReload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: UnifiedRepo,
    rows: MutableState<List<DispatchRow>>,
) {
    setTechDispatchLoading(loading, true); setTechDispatchError(error, null)
    scope.launch {
        // runCatching sits inside the IO block, so a failure from techDispatchList comes back as a
        // Result and is not thrown into the coroutine.
        val r = withContext(Dispatchers.IO) { runCatching { repo.techDispatchList() } }
        // loading is cleared before the result is applied. Success replaces rows; failure keeps
        // the old rows and shows the exception message, or 加载失败 when the exception has no message.
        setTechDispatchLoading(loading, false)
        r.onSuccess { writeDispatchRows(rows, it) }.onFailure { setTechDispatchError(error, it.message ?: "加载失败") }
    }
}

// Income screen: wallet balance card, withdrawal form and the list of withdrawal records.
@Composable
private fun TechIncomeScreen(session: UnifiedSession) {
    // As on the dispatch screen, the repository is built once per screen instance from the first
    // session passed in.
    val repo = remember { UnifiedRepo(session) }
    // Stays null until the first successful wallet fetch; until then the balance and the frozen
    // amount both display 0.00.
    var wallet by remember { mutableStateOf<UnifiedRepo.WalletSummary?>(null) }
    var records by remember { mutableStateOf<List<UnifiedRepo.WithdrawRow>>(emptyList()) }
    var showForm by remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf("") }
    var accountName by remember { mutableStateOf("") }
    var accountNo by remember { mutableStateOf("") }
    var acctType by remember { mutableStateOf("WECHAT") }
    // One message slot serves load errors, the amount check, and the outcome of a submission, so
    // each new message replaces the previous one.
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Fetches the wallet summary and the withdrawal records in the background.
    fun load() {
        // Both fetches run one after the other in the same coroutine. A wallet failure sets
        // message but still lets the records fetch run, while a records failure shows an empty
        // list and sets no message.
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { repo.techWallet() } }.onSuccess { wallet = it }.onFailure { message = it.message }
            records = withContext(Dispatchers.IO) { runCatching { repo.techWithdrawals() } }.getOrDefault(emptyList())
        }
    }

    // Runs load once when the screen enters composition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("收入", color = BrandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // balance
        Card(colors = CardDefaults.cardColors(Ivory), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp)) {
                Text("可提现余额", color = InkMuted, fontSize = 13.sp)
                // Formats to two decimals; for example, a balance of 88.5 shows as ¥88.50.
                Text(
                    "¥${"%.2f".format(wallet?.balance ?: 0.0)}",
                    color = BrandInk,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "冻结 ¥${"%.2f".format(wallet?.frozen ?: 0.0)} · 薪酬由门店发放",
                    color = InkMuted, fontSize = 12.sp
                )
                Spacer(Modifier.height(12.dp))
                // Toggling only changes visibility; closing the form does not clear what was typed
                // into it.
                TextButton(onClick = { showForm = !showForm }) {
                    Text(if (showForm) "收起" else "申请提现")
                }
            }
        }
        // Every message is drawn in the error color, whatever it says.
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        // withdraw form
        if (showForm) {
            Spacer(Modifier.height(8.dp))
            Card(
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text("提现申请", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = amount, onValueChange = { amount = it },
                        label = { Text("提现金额 ¥") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // acctType is always "WECHAT" or "ALIPAY", and it is sent as-is to
                    // techWithdraw.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { acctType = "WECHAT" }) {
                            // The check mark prefix marks the selected account type; tapping an
                            // option only changes acctType and leaves the other fields as they
                            // are.
                            Text(if (acctType == "WECHAT") "✓微信" else "微信")
                        }
                        TextButton(onClick = { acctType = "ALIPAY" }) {
                            Text(if (acctType == "ALIPAY") "✓支付宝" else "支付宝")
                        }
                    }
                    OutlinedTextField(
                        value = accountName, onValueChange = { accountName = it },
                        label = { Text("收款人") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The account-number label follows acctType, so switching to ALIPAY relabels
                    // this field without changing its contents.
                    OutlinedTextField(
                        value = accountNo, onValueChange = { accountNo = it },
                        label = { Text(if (acctType == "WECHAT") "微信号" else "支付宝账号") },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                // The amount is checked inside the coroutine. "abc" or "" parse to
                                // null, and "0" or "-5" are not positive, so all of them set the
                                // prompt and return@launch exits before the repository is called;
                                // "12.5" passes as 12.5.
                                val a = amount.toDoubleOrNull()
                                if (a == null || a <= 0) {
                                    message = "请输入有效提现金额"; return@launch
                                }
                                // The payee name and account number are sent exactly as typed,
                                // with no blank check here.
                                val res = withContext(Dispatchers.IO) { runCatching { repo.techWithdraw(
                                    a,
                                    acctType,
                                    accountName,
                                    accountNo
                                ) } }
                                // On success the form hides and the amount, name and number fields
                                // are cleared; acctType keeps its last choice for the next
                                // request.
                                res.onSuccess {
                                    message = "提现申请已提交"
                                    showForm = false
                                    amount = ""
                                    accountName = ""
                                    accountNo = ""
                                    // The wallet is fetched again after the submission; if that
                                    // fetch fails, wallet becomes null and the balance shows 0.00
                                    // until a later successful load.
                                    wallet = withContext(Dispatchers.IO) { runCatching { repo.techWallet() } }.getOrNull()
                                    // A failure fetching the records here gives an empty list, the
                                    // same as in load.
                                    records = withContext(Dispatchers.IO) { runCatching { repo.techWithdrawals() } }.getOrDefault(emptyList())
                                }.onFailure {
                                    // On failure the form stays open with its inputs intact so the
                                    // request can be sent again; 提交失败 is used when the exception
                                    // has no message.
                                    message = it.message ?: "提交失败"
                                }
                            }
                        }, modifier = Modifier.fillMaxWidth()
                    ) { Text("确认申请") }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("提现记录", fontWeight = FontWeight.Bold)
        // The empty text is also shown when the records fetch failed, because a failure is turned
        // into an empty list.
        if (records.isEmpty()) {
            Text("暂无提现记录", color = InkMuted, fontSize = 13.sp)
        }
        records.forEach { w ->
            Card(
                colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // Each withdrawal amount uses the same two-decimal format as the balance.
                        Text("¥" + "%.2f".format(w.amount), fontWeight = FontWeight.Bold)
                        Text(
                            "${w.accountType} · ${w.createdAt}", color = InkMuted,
                            fontSize = 11.sp
                        )
                        // The rejection line appears only when rejectReason is not blank.
                        if (w.rejectReason.isNotBlank()) Text(
                            "驳回：${w.rejectReason}", color = MaterialTheme.colorScheme.error,
                            fontSize = 11.sp
                        )
                    }
                    // The status code is shown raw, without mapping to a label.
                    Text(
                        w.status, color = BrandPrimary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Thin accessors over the income screen's state holders; each returns the current value.
 */
private fun readWallet(state: MutableState<UnifiedRepo.WalletSummary?>): UnifiedRepo.WalletSummary? = state.value

private fun readRecords(state: MutableState<List<UnifiedRepo.WithdrawRow>>): List<UnifiedRepo.WithdrawRow> = state.value

/**
 * A public read and write pair for a Boolean state holder.
 */
fun readFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * These five readers all return the value of a String state holder and differ only in name and
 * visibility.
 */
fun readIncomeAmount(state: MutableState<String>): String = state.value
fun readAccountName(state: MutableState<String>): String = state.value
fun readAccountNo(state: MutableState<String>): String = state.value
fun readText4(state: MutableState<String>): String = state.value
private fun readText5(state: MutableState<String>): String = state.value

// Loads the wallet summary and withdraw records off the main thread; on failure the error message is shown.
fun techIncomeScreenLoad(
    scope: CoroutineScope,
    repo: UnifiedRepo,
    walletState: MutableState<UnifiedRepo.WalletSummary?>,
    recordsState: MutableState<List<UnifiedRepo.WithdrawRow>>,
    messageState: MutableState<String?>
) {
    // TechIncomeLoadRequest is invoked with the IO block's coroutine scope and returns a Result
    // whose value destructures into a wallet summary and a records list.
    scope.launch {
        val result = withContext(Dispatchers.IO) { TechIncomeLoadRequest(repo)(this) }
        // Success writes the wallet and the records together; failure writes neither, so the state
        // shown before stays in place.
        result.onSuccess { (wallet, records) ->
            writeWalletSummary(walletState, wallet)
            writeWithdrawRows(recordsState, records)
        }
        // it.message may be null, and passing null clears any message already shown.
        result.onFailure { setMessage(messageState, it.message) }
    }
}

/**
 * 技师端：排班。展示班次列表，支持报班与取消报班。
 */
@Composable
private fun TechShiftScreen(session: UnifiedSession) {
    // Like the other screens, this builds its repository once per screen instance from the first
    // session passed in.
    val repo = remember { UnifiedRepo(session) }
    var rows by remember { mutableStateOf<List<UnifiedRepo.ShiftRow>>(emptyList()) }
    var reportShown by remember { mutableStateOf(false) }
    // The date starts blank and the hour starts at "10", so a report needs at least a date to be
    // typed first.
    var date by remember { mutableStateOf("") }
    var hour by remember { mutableStateOf("10") }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Reloads the shift list into rows.
    fun load() {
        // Only a successful load writes rows; a failure keeps the previous list and sets no
        // message.
        scope.launch {
            withContext(Dispatchers.IO) { TechShiftLoadRunner(repo)(this) }.onSuccess { rows = it }
        }
    }

    // Loads the shift list once when the screen enters composition.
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
            // Toggling the report form keeps the date and hour already entered.
            TextButton(onClick = { reportShown = !reportShown }) { Text(if (reportShown) "收起" else "报班") }
        }
        Spacer(Modifier.height(12.dp))
        // msg is set only by report failures; loads and cancellations never write it.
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
                    // msg is cleared first so an earlier failure disappears on retry. The date is
                    // used as typed and the hour is left-padded to two digits: "9" becomes "09"
                    // for ...T09:00:00+08:00, "10" stays "10", and "" becomes "00". Neither value
                    // is validated here.
                    Button(
                        onClick = {
                            msg = null
                            val isoStart = "${date}T${hour.padStart(2, '0')}:00:00+08:00"
                            scope.launch {
                                try {
                                    // check needs the Result to hold a Boolean. A false value
                                    // becomes an exception that shows as 报班失败(服务器未接受), while true
                                    // hides the form and reloads the list.
                                    withContext(Dispatchers.IO) { TechShiftReportRequest(repo, session, isoStart)(this) }.mapCatching { check(it) { "服务器未接受" } }.fold(
                                        onSuccess = { reportShown = false; load() },
                                        onFailure = { msg = "报班失败(${it.message})" },
                                    )
                                } catch (e: Exception) {
                                    // This catch handles exceptions thrown outside the Result,
                                    // such as from invoking the request itself, and shows them in
                                    // the same format.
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

        // The empty text also appears when the first load failed, because rows then stays at its
        // initial empty list.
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
                        // Each card shows the date and the slot start and end exactly as the
                        // repository returns them.
                        Text("${s.date} ${s.slotStart}-${s.slotEnd}", fontWeight = FontWeight.Bold)
                        Text("状态 ${s.status}", fontSize = 12.sp, color = InkMuted)
                    }
                    // Only CONFIRMED shifts offer cancel, and cancelling sends the fixed reason
                    // 个人请假.
                    if (s.status == "CONFIRMED") {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    withContext(Dispatchers.IO) { repo.techLeaveShift(s.id, "个人请假") }
                                    // The list reloads after the leave call returns, so the card
                                    // shows the server's new status.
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

// Small state readers and writers for the shift, dispatch and income screens, plus the loader
// that fetches shift rows in the background.
private fun readShiftRows(state: MutableState<List<UnifiedRepo.ShiftRow>>) = state.value

/**
 * Thin accessors over the shift screen's state holders; the internal ones can be called from
 * elsewhere in the module.
 */
private fun readTechShiftFlag(state: MutableState<Boolean>) = state.value

internal fun writeTechShiftFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readTechShiftText(state: MutableState<String>) = state.value

private fun readTechShiftQuery(state: MutableState<String>) = state.value

private fun readTechShiftFilter(state: MutableState<String>) = state.value

/**
 * Unlike load inside TechShiftScreen, a failure here writes an empty list, so the rows shown
 * before are cleared.
 */
internal fun loadTechShifts(
    scope: CoroutineScope,
    repo: UnifiedRepo,
    rows: MutableState<List<UnifiedRepo.ShiftRow>>
) {
    scope.launch {
        val result = withContext(Dispatchers.IO) { runCatching { repo.techShifts() } }
        writeShiftRows(rows, result.getOrElse { emptyList() })
    }
}

/**
 * One-line writers, each replacing a state holder's value so that readers recompose.
 */
private fun writeDispatchRows(state: MutableState<List<UnifiedRepo.DispatchRow>>, value: List<UnifiedRepo.DispatchRow>) { state.value = value }

private fun writeDispatchText(state: MutableState<String>, value: String) { state.value = value }

private fun writeDispatchFilter(state: MutableState<String>, value: String) { state.value = value }

/**
 * Takes a non-null summary, so this writer can set a wallet but cannot clear one back to null.
 */
private fun writeWalletSummary(state: MutableState<UnifiedRepo.WalletSummary?>, value: UnifiedRepo.WalletSummary) { state.value = value }

private fun writeWithdrawRows(state: MutableState<List<UnifiedRepo.WithdrawRow>>, value: List<UnifiedRepo.WithdrawRow>) { state.value = value }

private fun writeIncomeStatus(state: MutableState<String>, value: String) { state.value = value }

internal fun writeIncomeAmount(state: MutableState<String>, value: String) { state.value = value }

/**
 * Accepts null, which clears any message shown.
 */
internal fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun writeIncomeNote(state: MutableState<String>, value: String) { state.value = value }

private fun writeIncomeRange(state: MutableState<String>, value: String) { state.value = value }

private fun writeIncomePeriod(state: MutableState<String>, value: String) { state.value = value }

private fun writeIncomeSort(state: MutableState<String>, value: String) { state.value = value }

/**
 * Used by loadTechShifts to publish the fetched list, or an empty list after a failure.
 */
private fun writeShiftRows(state: MutableState<List<UnifiedRepo.ShiftRow>>, value: List<UnifiedRepo.ShiftRow>) { state.value = value }

internal fun writeTechShiftText(state: MutableState<String>, value: String) { state.value = value }

private fun writeTechShiftQuery(state: MutableState<String>, value: String) { state.value = value }

private fun writeTechShiftFilter(state: MutableState<String>, value: String) { state.value = value }
