/*
 * Shows a brand-tinted place-marker icon with no content description, which leaves it out of
 * accessibility reading.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pelraria.app.ui.theme.BrandPrimary

@Composable
internal fun HomePlaceIcon() {
    // Padding of 11 dp on each side enlarges the icon's footprint by 22 dp per axis.
    Icon(Icons.Default.Place, null, Modifier.padding(11.dp), tint = BrandPrimary)
}
