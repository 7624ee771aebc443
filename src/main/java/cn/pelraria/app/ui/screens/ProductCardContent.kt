/*
 * Fills one product card with a centred cart icon, the product name, an optional description and
 * the price formatted by money. The receiver is ColumnScope, so these pieces stack vertically in
 * the column that the caller's card provides.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.pelraria.app.data.CatalogProduct
import cn.pelraria.app.ui.money
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted

@Composable
internal fun ColumnScope.ProductCardContent(product: CatalogProduct) {
    // The fixed 86 dp box gives the icon area the same height on every card, so the names in one
    // row start at the same height.
    Box(Modifier.fillMaxWidth().height(86.dp), contentAlignment = Alignment.Center) {
      // The icon is decorative: with a null contentDescription, accessibility services skip it.
      Icon(
        Icons.Default.ShoppingCart,
        contentDescription = null,
        modifier = Modifier.size(34.dp),
        tint = BrandPrimary.copy(alpha = 0.65f),
      )
    }
    // The name is cut to one line with an ellipsis.
    Text(
      product.name,
      color = BrandInk,
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // An empty or whitespace-only description gets neither text nor the 3 dp spacer, so its card
    // is shorter.
    if (product.desc.isNotBlank()) {
      Spacer(Modifier.height(3.dp))
      Text(
        product.desc,
        color = InkMuted,
        fontSize = 11.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }
    Spacer(Modifier.height(6.dp))
    // The price has no maxLines, so a long formatted string may wrap.
    Text(
      money(product.price),
      color = BrandPrimary,
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
    )
}
