/*
 * Shows a brand-tinted phone icon fixed at 20 dp, with no content description so it counts as
 * decorative.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pelraria.app.ui.theme.BrandPrimary

@Composable
internal fun LoginPhoneIcon() {
    // Modifier.size sets the icon box itself, so no extra space is added around the icon.
    Icon(Icons.Default.PhoneAndroid, null, Modifier.size(20.dp), tint = BrandPrimary)
}
