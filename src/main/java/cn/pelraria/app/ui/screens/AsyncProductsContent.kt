/*
 * Lays out a catalog product list as a two-column grid of cards inside the caller's column, with
 * each card filled by ProductCardContent.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.pelraria.app.data.CatalogProduct
import cn.pelraria.app.ui.Async

/**
 * Only the data of the Async value is read; when it is null, orEmpty gives an empty list and
 * nothing is drawn.
 */
@Composable
internal fun ColumnScope.AsyncProductsContent(products: Async<List<CatalogProduct>>) {
    // Two products per row; a lone last product is balanced by an empty weighted spacer.
    products.data.orEmpty().chunked(2).forEach { row ->
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        row.forEach { product ->
          SurfaceCard(
            modifier = Modifier.weight(1f).padding(end = 6.dp),
            content = { ProductCardContent(product) },
          )
        }
        // For example, five products chunk into rows of 2, 2 and 1, and the last row gets this
        // spacer so that its single card keeps half the width instead of stretching across the
        // row.
        if (row.size == 1) Spacer(Modifier.weight(1f))
      }
      // Every row gets this gap below it, including the last one.
      Spacer(Modifier.height(10.dp))
    }
}
