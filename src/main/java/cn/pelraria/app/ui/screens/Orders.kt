/*
 * Renders an orders screen where two filter chips switch between orders and service fulfillment
 * records. Both lists are passed to rememberAsync up front, whichever kind is chosen. Changing the
 * chip only changes which of the two results AsyncContent displays, chosen by the local kind
 * state. statusText turns status codes into display labels.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.AsyncContent
import cn.pelraria.app.ui.ScreenScaffold
import cn.pelraria.app.ui.SectionTitle
import cn.pelraria.app.ui.rememberAsync
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted

/** 订单页：订单与服务履约单切换。 */
@Composable
fun OrdersScreen(app: AppState) {
    // kind is only ever set to "order" or "fulfill" by the chips. It is remembered, so it survives
    // recomposition and starts at "order".
    var kind by remember { mutableStateOf("order") }
    val orders = rememberAsync { app.repo.orders() }
    val fulf = rememberAsync { app.repo.fulfillments() }
    ScreenScaffold {
        Row {
            KindChip("订单", kind == "order") { kind = "order" }
            Spacer(Modifier.width(8.dp))
            KindChip("履约单", kind == "fulfill") { kind = "fulfill" }
        }
        // Only the exact string "order" shows the orders list. Every other value, including
        // "fulfill", takes the else branch.
        if (kind == "order") {
            SectionTitle("我的订单")
            AsyncContent(orders, empty = "暂无订单") { OrdersList(it) }
        } else {
            SectionTitle("服务履约")
            AsyncContent(fulf, empty = "暂无履约单") { FulfillmentsContent(it) }
        }
    }
}

@Composable
private fun KindChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Colours follow the selected flag alone. Unselected chips are white with a muted label, and
    // selected ones use the brand colour with a white label.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 13.sp) },
        shape = RoundedCornerShape(20.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White, labelColor = InkMuted,
            selectedContainerColor = BrandPrimary, selectedLabelColor = Color.White,
        ),
    )
}

/**
 * Matching is exact and case-sensitive. Synonyms share a label, so "CANCELED" and "CANCELLED" both
 * give "已取消". An empty code gives a dash. Unknown codes such as "paid" are returned unchanged.
 */
internal fun statusText(code: String) = when (code) {
    "CREATED", "PENDING" -> "待支付"
    "PAID" -> "已支付"
    "SHIPPED" -> "已发货"
    "DONE", "COMPLETED" -> "已完成"
    "CANCELED", "CANCELLED" -> "已取消"
    "REFUNDED" -> "已退款"
    "" -> "—"
    else -> code
}
