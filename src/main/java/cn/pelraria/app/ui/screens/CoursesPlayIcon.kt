/*
 * Shows a brand-tinted play-circle icon with no content description, so accessibility services
 * treat it as decorative.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pelraria.app.ui.theme.BrandPrimary

@Composable
internal fun CoursesPlayIcon() {
    // The 16 dp padding sits outside the icon's own drawn size, so it enlarges the slot on every
    // side.
    Icon(Icons.Default.PlayCircle, null, Modifier.padding(16.dp), tint = BrandPrimary)
}
