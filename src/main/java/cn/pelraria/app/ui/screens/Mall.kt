/*
 * Compose screens for a product catalog and a points-based welfare exchange. MallScreen loads the
 * catalog and hands it to AsyncContent. WelfareScreen keeps two pieces of state: a reload counter
 * and the id of the pending exchange. Its list and member loads both take the counter as their
 * key, and the callback given to WelfareList increments it. WelfareCard draws one item and gates
 * its button on busy state, eligibility and stock. SurfaceCard is a white rounded card wrapper.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.Welfare
import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.AsyncContent
import cn.pelraria.app.ui.ScreenScaffold
import cn.pelraria.app.ui.SectionCard
import cn.pelraria.app.ui.SectionTitle
import cn.pelraria.app.ui.rememberAsync
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted

/** 商城：全部商品。 */
@Composable
fun MallScreen(app: AppState) {
    // rememberAsync gets no key here, so nothing on this screen asks for the catalog to be fetched
    // again.
    val products = rememberAsync { app.repo.catalog() }
    ScreenScaffold {
        SectionTitle("全部商品")
        AsyncContent(products, empty = "暂无上架商品") {
            AsyncProductsContent(products)
        }
    }
}

/** 福利兑换：会员信息与可兑换福利列表，兑换后重新加载。 */
@Composable
fun WelfareScreen(app: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The counter carries no meaning of its own; it only serves as the key for the two loads
    // below, so bumping it by one is how a refresh is requested.
    var reload by remember { mutableIntStateOf(0) }
    // Holds the id of the welfare item currently being exchanged, or null when none is.
    // WelfareList receives both the value and a setter for it.
    var pendingId by remember { mutableStateOf<String?>(null) }
    // Both loads share the same key, so one increment refreshes the item list and the member card
    // together. This lets stock and the member data change in step after an exchange.
    val items = rememberAsync(reload) { app.repo.welfare() }
    val me = rememberAsync(reload) { app.repo.me() }
    ScreenScaffold {
        SectionCard { WelfareMemberCard(me) }
        SectionTitle("可兑换福利")
        AsyncContent(items, empty = "暂无可兑换福利") { w ->
            WelfareList(w, pendingId, { pendingId = it }, scope, app, ctx) { reload++ }
        }
    }
}

/** 单张福利卡：名称/描述/积分价/库存 + 兑换按钮，兑换中禁用。 */
@Composable
internal fun WelfareCard(w: Welfare, busy: Boolean, onExchange: () -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    w.name,
                    color = BrandInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank description skips the spacer as well as the text, so no empty 3dp gap is
                // left.
                if (w.desc.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(w.desc, color = InkMuted, fontSize = 12.sp, maxLines = 2)
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${w.pointsPrice} 积分",
                        color = BrandPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text("库存 ${w.stockQty}", color = InkMuted, fontSize = 12.sp)
                }
                // The reason line appears only when exchange is disallowed and a non-blank reason
                // exists. If canExchange is true, any reason text is ignored.
                if (!w.canExchange && w.reason.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(w.reason, color = InkMuted, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            // All three conditions must hold. With busy false, canExchange true and stockQty 0,
            // the button stays disabled. With busy true, it is disabled whatever the item's state.
            Button(
                onClick = onExchange,
                enabled = !busy && w.canExchange && w.stockQty > 0,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandPrimary,
                    disabledContainerColor = BrandPrimary.copy(alpha = 0.3f),
                ),
            ) {
                WelfareButtonContent(busy)
            }
        }
    }
}

/** 通用白底圆角卡片容器。 */
@Composable
internal fun SurfaceCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content lambda runs inside a Column padded by 12dp, and its ColumnScope receiver lets
    // callers use column modifiers such as weight.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(12.dp)) { content() }
    }
}
