/*
 * Builds the home and store-detail screens in Jetpack Compose, plus small reusable widgets for
 * stores, stats and empty hints. HomeScreen starts three repository loads through rememberAsync,
 * then draws the member wallet card followed by fulfillment and store sections. Each of those two
 * sections goes through AsyncContent with its own empty text. Tapping a StoreCard hands the store
 * id to a callback. StoreDetailScreen takes such an id, loads that store's detail and passes the
 * whole async holder to StoreDetailContent.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.MemberSummary
import cn.pelraria.app.data.Store
import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.AsyncContent
import cn.pelraria.app.ui.ScreenScaffold
import cn.pelraria.app.ui.SectionTitle
import cn.pelraria.app.ui.money
import cn.pelraria.app.ui.rememberAsync
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.BrandPrimaryDark
import cn.pelraria.app.ui.theme.InkMuted
import cn.pelraria.app.ui.theme.Ivory
import cn.pelraria.app.ui.theme.IvoryDeep

/**
 * 会员钱包条（消费余额 + 积分）→ 进行中的服务 → 全城门店。
 */
@Composable
fun HomeScreen(app: AppState, onOpenStore: (String) -> Unit) {
    // Each load is held separately, so each section reads only its own result.
    val me = rememberAsync { app.repo.me() }
    val stores = rememberAsync { app.repo.stores() }
    val fulf = rememberAsync { app.repo.fulfillments() }
    ScreenScaffold {
        // The profile load is not wrapped in AsyncContent: MemberHero gets me.data directly, which
        // can be null, and then shows fallback text instead of a loading or empty state.
        MemberHero(me.data)
        SectionTitle("进行中的服务")
        AsyncContent(fulf, Modifier, empty = "还没有进行中的服务") {
            // data is nullable, so the elvis falls back to an empty list rather than passing null
            // down.
            FulfillmentsContent(fulf.data ?: emptyList())
        }
        SectionTitle("全城门店")
        AsyncContent(stores, empty = "暂无门店") {
            StoresContent(stores.data ?: emptyList(), onOpenStore)
        }
    }
}

@Composable
fun MemberHero(summary: MemberSummary?) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Box(
            modifier = Modifier
                .background(Brush.horizontalGradient(listOf(BrandPrimaryDark, BrandPrimary)))
                .padding(18.dp),
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty Surface acts as a circular tinted placeholder;
                    // RoundedCornerShape(50) is a percentage, so a 40dp square becomes a circle.
                    Surface(
                        modifier = Modifier.size(40.dp),
                        shape = RoundedCornerShape(50),
                        color = Color.White.copy(alpha = 0.22f),
                    ) {}
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            summary?.name?.ifBlank { "会员" } ?: "加载中…",
                            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            buildString {
                                append(summary?.phone ?: "")
                                val lt = summary?.levelText
                                if (!lt.isNullOrBlank()) append(" · $lt")
                            },
                            color = Color.White.copy(alpha = 0.82f), fontSize = 12.sp,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Both cells use weight(1f), so they split the row width equally.
                Row(modifier = Modifier.fillMaxWidth()) {
                    // With no summary yet, the balance is formatted from 0.0 and the points show
                    // "0".
                    WalletCell("消费余额", money(summary?.balance ?: 0.0), Modifier.weight(1f))
                    // Points arrive as a Double and are truncated toward zero, so 12.9 displays as
                    // "12".
                    WalletCell("积分", (summary?.points ?: 0.0).toLong().toString(), Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun WalletCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(label, color = Color.White.copy(alpha = 0.82f), fontSize = 12.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** 门店卡片。 */
@Composable
fun StoreCard(store: Store, onClick: (String) -> Unit) {
    // The whole card is the tap target and reports only store.id, not the Store object.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick(store.id) },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The plain Surface is a square placeholder tile with no content.
            Surface(modifier = Modifier.size(44.dp), shape = RoundedCornerShape(10.dp), color = Ivory) {}
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the leftover width, which keeps the arrow icon at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(store.name, color = BrandInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                // The address is limited to one line so long addresses do not change the card
                // height.
                Text(store.address, color = InkMuted, fontSize = 12.sp, maxLines = 1)
            }
            // The arrow is decorative, so it has a null content description.
            Icon(Icons.Default.KeyboardArrowRight, null, tint = IvoryDeep)
        }
    }
}

@Composable
fun StoreDetailScreen(app: AppState, storeId: String, onBack: () -> Unit) {
    // storeId is passed to rememberAsync together with the loader, which calls storeDetail for
    // that id.
    val detail = rememberAsync(storeId) { app.repo.storeDetail(storeId) }
    ScreenScaffold { AsyncContent(detail, empty = "门店不存在") { StoreDetailContent(detail, onBack) } }
}

@Composable
fun StatPill(text: String, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(20.dp), color = Ivory) {
        Text(
            text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = BrandInk, fontSize = 12.sp,
        )
    }
}

@Composable
fun EmptyHint(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 6.dp), color = InkMuted, fontSize = 13.sp)
}
