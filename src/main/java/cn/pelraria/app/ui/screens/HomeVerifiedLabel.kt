/*
 * Renders the small brand-coloured badge text 已认证 at 10 sp with tight padding.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.ui.theme.BrandPrimary

@Composable
internal fun HomeVerifiedLabel() {
    // Horizontal padding of 5 dp against vertical padding of 2 dp gives the badge a wide, low
    // shape.
    Text("已认证", Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = BrandPrimary, fontSize = 10.sp)
}
