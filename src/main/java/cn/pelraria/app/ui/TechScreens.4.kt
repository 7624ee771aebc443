package cn.pelraria.app.ui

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
import cn.pelraria.app.ui.theme.brandInk
import cn.pelraria.app.ui.theme.brandPrimary
import cn.pelraria.app.ui.theme.inkMuted
import cn.pelraria.app.ui.theme.ivory
import kotlinx.coroutines.launch

// Income screen: wallet balance card, withdrawal form and the list of withdrawal records.
@Composable
private fun TechIncomeScreen(session: UnifiedSession) {
    // With no key, this is built once per composition, and the repo keeps the first session it was
    // given.
    val repo = remember { UnifiedRepo(session) }
    var wallet by remember { mutableStateOf<UnifiedRepo.WalletSummary?>(null) }
    var records by remember { mutableStateOf<List<UnifiedRepo.WithdrawRow>>(emptyList()) }
    var showForm by remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf("") }
    var accountName by remember { mutableStateOf("") }
    var accountNo by remember { mutableStateOf("") }
    var acctType by remember { mutableStateOf("WECHAT") }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Fetches the wallet summary and the withdrawal records in the background.
    fun load() {
        // The two fetches run in sequence in one coroutine. Leaving the screen cancels the scope
        // and both fetches with it.
        scope.launch {
            // A wallet failure only sets the message and leaves the last wallet in place. A
            // records failure becomes an empty list, so it looks the same as having no records.
            repo.techWallet().onSuccess { wallet = it }.onFailure { message = it.message }
            records = repo.withdrawRecords().getOrDefault(emptyList())
        }
    }

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("收入", color = brandInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // balance
        Card(colors = CardDefaults.cardColors(ivory), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp)) {
                Text("可提现余额", color = inkMuted, fontSize = 13.sp)
                Text(
                    "¥${"%.2f".format(wallet?.balance ?: 0.0)}",
                    color = brandInk,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "冻结 ¥${"%.2f".format(wallet?.frozen ?: 0.0)} · 薪酬由门店发放",
                    color = inkMuted, fontSize = 12.sp
                )
                Spacer(Modifier.height(12.dp))
                // Hiding the form keeps the typed values, because its state lives outside the if.
                TextButton(onClick = { showForm = !showForm }) {
                    Text(if (showForm) "收起" else "申请提现")
                }
            }
        }
        // One slot holds load errors, validation errors and the success notice. A newer message
        // replaces an older one, and nothing else clears it.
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
                    // applyWithdraw.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { acctType = "WECHAT" }) {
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
                    OutlinedTextField(
                        value = accountNo, onValueChange = { accountNo = it },
                        label = { Text(if (acctType == "WECHAT") "微信号" else "支付宝账号") },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                val a = amount.toDoubleOrNull()
                                if (a == null || a <= 0) {
                                    message = "请输入有效提现金额"; return@launch
                                }
                                val res = repo.applyWithdraw(
                                    a,
                                    acctType,
                                    accountNo,
                                    accountName
                                )
                                // The fields are cleared only on success, so after a failure the
                                // user can retry without retyping. The wallet and records are then
                                // refetched one after the other.
                                res.onSuccess {
                                    message = "提现申请已提交"
                                    showForm = false
                                    amount = ""
                                    accountName = ""
                                    accountNo = ""
                                    val w = repo.techWallet()
                                    // A failed refresh sets the wallet to null, so the card shows
                                    // ¥0.00. load() keeps the previous wallet on failure.
                                    wallet = w.getOrNull()
                                    val r = repo.withdrawRecords()
                                    records = r.getOrDefault(emptyList())
                                }.onFailure {
                                    // An exception with no message still gets a visible fallback
                                    // text.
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
        if (records.isEmpty()) {
            Text("暂无提现记录", color = inkMuted, fontSize = 13.sp)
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
                        Text("¥" + "%.2f".format(w.amount), fontWeight = FontWeight.Bold)
                        Text(
                            "${w.accountType} · ${w.createdAt}", color = inkMuted,
                            fontSize = 11.sp
                        )
                        // A blank reason, including whitespace only, shows no rejection line.
                        if (w.rejectReason.isNotBlank()) Text(
                            "驳回：${w.rejectReason}", color = MaterialTheme.colorScheme.error,
                            fontSize = 11.sp
                        )
                    }
                    Text(
                        w.status, color = brandPrimary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
