package cn.pelraria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.ui.theme.brandInk
import cn.pelraria.app.ui.theme.inkMuted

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
 * Fills all the space it is given so the title and note sit centred in the tab area. It is also
 * what any unmatched tabKey shows, because the else branch sends unknown keys to this panel.
 */
@Composable
private fun Placeholder(title: String, note: String) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
) {
    Text(title, color = brandInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // Fixed 8dp gap keeps the muted note visually tied to the bold title.
    Spacer(Modifier.height(8.dp))
    Text(note, color = inkMuted, fontSize = 13.sp)
}
