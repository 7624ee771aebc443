/*
 * Defines the app's brand palette and a light Material 3 color scheme built from it, which
 * PelrariaTheme applies around the given composable content with default typography.
 */
package cn.pelraria.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB literals, so a leading FF means fully opaque.
 */
val BrandPrimary = Color(0xFFA26238)
val BrandPrimaryDark = Color(0xFF8A5230)
val BrandInk = Color(0xFF402717)
val Ivory = Color(0xFFF3F0E8)  // 象牙白底
val IvoryDeep = Color(0xFFE8E2D4)  // 象牙深
val InkBody = Color(0xFF2B1B12)  // 正文墨色
val InkMuted = Color(0xFF7A6A5C)  // 次要文字
val OkGreen = Color(0xFF4E8A5B)
val WarnAmber = Color(0xFFC3882E)

val BrandTeal = Color(0xFF20615B)  // 深松绿
val BrandTealDark = Color(0xFF164B47)  // 暗松绿
val BrandTealLight = Color(0xFF3E8C84)  // 中松绿
val BrandMint = Color(0xFFBFE3DC)  // 浅薄荷(点缀)

val GlassWhite = Color(0xFFFFFFFF)
/**
 * An alpha of 0x33 (51 of 255, about 20%) gives translucent white, while GlassDeep's 0x14 is about
 * 8% black.
 */
val GlassBorder = Color(0x33FFFFFF)
val GlassDeep = Color(0x14000000)
val ShimmerGold = Color(0xFFD9B978)
/**
 * Primary and secondary share the same brand colors, and any role not set here keeps its
 * lightColorScheme default.
 */
private val LightColors: ColorScheme = lightColorScheme(primary = BrandPrimary, onPrimary = Color.White, primaryContainer = Ivory, onPrimaryContainer = BrandInk, secondary = BrandPrimary, onSecondary = Color.White, secondaryContainer = Ivory, onSecondaryContainer = BrandInk, background = Color(0xFFFFFCF7), onBackground = InkBody, surface = Color.White, onSurface = InkBody, surfaceVariant = Ivory, onSurfaceVariant = InkMuted, error = Color(0xFFB3261E), onError = Color.White, outline = IvoryDeep)
@Composable
fun PelrariaTheme(
    content: @Composable () -> Unit,
)
{
    MaterialTheme(colorScheme = LightColors, typography = Typography(), content = content)
}
