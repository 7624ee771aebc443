/*
 * Glass-styled pieces for the login page: a vertical brand gradient, soft translucent circles, a
 * translucent card, and a white text field and button meant to sit on top of them. GlassCard draws
 * a white-tinted surface and re-themes everything inside it by swapping the MaterialTheme colour
 * scheme, so plain Text and Material fields placed in the card turn white without setting colours
 * themselves. GlassTextField and GlassPrimaryButton also set their own white and teal colours
 * explicitly, so they keep the look when used outside a card as well.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import cn.pelraria.app.ui.theme.BrandTeal
import cn.pelraria.app.ui.theme.BrandTealDark
import cn.pelraria.app.ui.theme.BrandTealLight
import cn.pelraria.app.ui.theme.GlassBorder
import cn.pelraria.app.ui.theme.GlassWhite

/** 登录页的松绿渐变底。 */
@Composable
fun BrandGradientBackground(content: @Composable BoxScope.() -> Unit) {
    // The gradient runs top to bottom from the light teal through the brand teal to the dark teal,
    // and fills the whole screen.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(BrandTealLight, BrandTeal, BrandTealDark))), content = content)
}

/** 半透明白色光斑。 */
@Composable
fun GlowOrb(alpha: Float) {
    // Always 220dp across. The given alpha replaces GlassWhite's own alpha rather than scaling it,
    // so 0.15f gives a faint disc and 0.6f a bright one.
    Box(Modifier.size(220.dp).background(GlassWhite.copy(alpha = alpha), CircleShape))
}

/** 毛玻璃卡片：半透明白底、细白边；卡内文字与输入框用白色，保证在深色底上可读。 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, alpha: Float, radius: Int, content: @Composable () -> Unit) {
    // Only three roles change, and every other colour is copied from the current theme. Text
    // becomes full white, secondary text white at 80%, and outlines white at 70%.
    val onGlass = MaterialTheme.colorScheme.copy(
        onSurface = GlassWhite, onSurfaceVariant = GlassWhite.copy(alpha = 0.8f), outline = GlassWhite.copy(alpha = 0.7f),
    )
    // `radius` is taken as whole dp. The fill is GlassWhite at the caller's alpha, with a 1dp
    // GlassBorder edge around it.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(radius.dp),
        color = GlassWhite.copy(alpha = alpha),
        contentColor = GlassWhite,
        border = BorderStroke(1.dp, GlassBorder),
    ) { MaterialTheme(colorScheme = onGlass, content = content) }
}

@Composable
fun GlassTextField(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Phone),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = GlassWhite, unfocusedTextColor = GlassWhite, cursorColor = GlassWhite,
            focusedBorderColor = GlassWhite, unfocusedBorderColor = GlassBorder,
            focusedLabelColor = GlassWhite, unfocusedLabelColor = GlassWhite.copy(alpha = 0.75f),
        ),
    )
}

@Composable
fun GlassPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean, loading: Boolean) {
    Button(
        onClick = onClick, enabled = enabled && !loading,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = GlassWhite, contentColor = BrandTeal,
            disabledContainerColor = GlassWhite.copy(alpha = 0.4f), disabledContentColor = BrandTealDark,
        ),
    ) {
        // While loading, an 18dp teal spinner takes the place of the label, and the button keeps
        // its 48dp height.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = BrandTeal, strokeWidth = 2.dp) else Text(text)
    }
}
