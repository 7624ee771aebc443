/*
 * Shows a white person icon with no content description, so accessibility services skip it as
 * decorative.
 */
package cn.pelraria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun HomePersonIcon() {
    // Padding of 9 dp on every side widens the icon's slot by 18 dp in each dimension.
    Icon(Icons.Default.Person, null, Modifier.padding(9.dp), tint = Color.White)
}
