/*
 * Composables that turn member data into cards for stores, fulfillments, orders, store detail and
 * the welfare pages. Every list draws one SectionCard or StoreCard per item, followed by an 8dp
 * spacer, and draws nothing at all for an empty list unless it shows an EmptyHint. Blank text
 * fields are either left out or replaced with a fixed fallback label. WelfareList is the only
 * piece with side effects. It marks one item as pending, runs the exchange on IO, clears the mark,
 * then shows a toast and asks the caller to reload through onDone.
 */
package cn.pelraria.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.Fulfillment
import cn.pelraria.app.data.MemberSummary
import cn.pelraria.app.data.OrderRow
import cn.pelraria.app.data.Store
import cn.pelraria.app.data.StoreDetail
import cn.pelraria.app.data.Welfare
import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.Async
import cn.pelraria.app.ui.SectionCard
import cn.pelraria.app.ui.SectionTitle
import cn.pelraria.app.ui.money
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 门店列表：每家一张 StoreCard，点击带出门店 id。 */
@Composable
fun StoresContent(stores: List<Store>, onOpenStore: (String) -> Unit) {
    stores.forEach { StoreCard(it, onOpenStore); Spacer(Modifier.height(8.dp)) }
}

/** 履约单列表（首页「进行中的服务」与服务页「履约单」共用）。 */
@Composable
fun FulfillmentsContent(items: List<Fulfillment>) {
    items.forEach { f ->
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank item name falls back to the generic service label.
                Text(f.itemNames.ifBlank { "服务" }, Modifier.weight(1f), color = BrandInk, fontWeight = FontWeight.SemiBold)
                // When the status text is blank the step text is used here instead, so that step
                // appears both in this label and in the line below. If both are blank, the label
                // is empty.
                Text(f.statusText.ifBlank { f.stepText }, color = BrandPrimary, fontSize = 12.sp)
            }
            if (f.stepText.isNotBlank()) Text(f.stepText, color = InkMuted, fontSize = 12.sp)
            if (f.redeemCode.isNotBlank()) Text("核销码 ${f.redeemCode}", color = BrandInk, fontSize = 13.sp)
            if (f.expectedAt.isNotBlank()) Text("预约 ${f.expectedAt}", color = InkMuted, fontSize = 12.sp)
            // The amount and trade number are always printed, even when the trade number is blank.
            Text("${money(f.amount)} · 单号 ${f.tradeNo}", color = InkMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** 订单列表，状态码经 statusText 转成文字。 */
@Composable
fun OrdersList(orders: List<OrderRow>) {
    orders.forEach { o ->
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(o.tradeNo.ifBlank { "订单" }, Modifier.weight(1f), color = BrandInk, fontWeight = FontWeight.SemiBold)
                Text(statusText(o.status), color = BrandPrimary, fontSize = 12.sp)
            }
            Text(money(o.amount), color = BrandInk, fontSize = 14.sp)
            if (o.createdAt.isNotBlank()) Text(o.createdAt, color = InkMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** 门店详情：返回、门店信息与评分、项目、技师、评价。 */
@Composable
fun StoreDetailContent(detail: Async<StoreDetail>, onBack: () -> Unit) {
    // Nothing at all is drawn until data exists, including the back button. Loading and error
    // display are left to the caller.
    val d = detail.data ?: return
    TextButton(onClick = onBack) { HomeBackLabel() }
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HomePlaceIcon()
            Column(Modifier.weight(1f)) {
                Text(d.name, color = BrandInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(d.address, color = InkMuted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row {
            StatPill("评分 ${d.avgRating}", Modifier)
            Spacer(Modifier.width(8.dp))
            StatPill("${d.reviewCount} 条评价", Modifier)
        }
    }
    SectionTitle("项目服务")
    // Only the hint is drawn for an empty list, because the forEach below then has nothing to
    // draw. The same pattern repeats for technicians and reviews.
    if (d.products.isEmpty()) EmptyHint("暂无项目")
    d.products.forEach { p ->
        SectionCard {
            Row {
                Text(p.name, Modifier.weight(1f), color = BrandInk, fontWeight = FontWeight.SemiBold)
                Text(money(p.price), color = BrandPrimary, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    SectionTitle("技师")
    if (d.technicians.isEmpty()) EmptyHint("暂无技师")
    d.technicians.forEach { t ->
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.background(BrandPrimary, CircleShape)) { HomePersonIcon() }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(t.name, color = BrandInk, fontWeight = FontWeight.SemiBold)
                    // A blank grade falls back to the generic technician label.
                    Text("${t.grade.ifBlank { "技师" }} · 工时 ${t.workHours}", color = InkMuted, fontSize = 12.sp)
                }
                if (t.certified) HomeVerifiedLabel()
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    SectionTitle("评价")
    if (d.reviews.isEmpty()) EmptyHint("暂无评价")
    d.reviews.forEach { r ->
        SectionCard {
            // The rating is clamped to 0..5 before repeat, which rejects negative counts. A rating
            // of 7 shows five stars and -1 shows none.
            Text("★".repeat(r.rating.coerceIn(0, 5)), color = BrandPrimary)
            Text(r.content, color = BrandInk, fontSize = 13.sp)
            if (r.createdAt.isNotBlank()) Text(r.createdAt, color = InkMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** 福利页顶部的会员卡：姓名、等级与可用积分。 */
@Composable
fun WelfareMemberCard(me: Async<MemberSummary>) {
    val m = me.data
    // With no data yet, the card shows the loading text. With data but a blank name, it shows the
    // generic member label.
    Text(m?.name?.ifBlank { "会员" } ?: "加载中…", color = BrandInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // The check passes only when `m` is non-null and its level text is not blank, which is what
    // allows `m.levelText` here.
    if (!m?.levelText.isNullOrBlank()) Text(m.levelText, color = InkMuted, fontSize = 12.sp)
    // Points are held as a Double and truncated for display. 1200.9 shows as 1200, and missing
    // data shows 0.
    Text("可用积分 ${(m?.points ?: 0.0).toLong()}", color = BrandPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/** 福利列表：兑换在 IO 线程执行，提示服务端文案，成功后由 [onDone] 重新加载。 */
@Composable
fun WelfareList(
    items: List<Welfare>, pendingId: String?, setPending: (String?) -> Unit,
    scope: CoroutineScope, app: AppState, ctx: Context, onDone: () -> Unit,
) {
    items.forEach { w ->
        WelfareCard(w, busy = pendingId == w.id) {
            // The pending mark is set before launching, so the card turns busy on the same tap.
            setPending(w.id)
            scope.launch {
                // runCatching inside the IO block turns any failure into a Result. On success, the
                // value is the server's message string.
                val r = withContext(Dispatchers.IO) { runCatching { app.repo.exchange(w.id) } }
                // The pending mark is cleared before the toast, on both success and failure.
                setPending(null)
                // Only a successful exchange triggers onDone, so after a refusal the list shown
                // stays as it was.
                r.onSuccess { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); onDone() }
                    .onFailure { Toast.makeText(ctx, it.message ?: "兑换失败", Toast.LENGTH_LONG).show() }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
