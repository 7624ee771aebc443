/*
 * Draws the redeem button's label: a small white spinner while busy, and otherwise the fixed text,
 * never both at once.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.WelfareButtonContent(busy: Boolean) {
    // The RowScope receiver places the child that is shown in the caller's button row.
    if (busy) {
      CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
      Text("兑换", fontSize = 13.sp)
    }
}
