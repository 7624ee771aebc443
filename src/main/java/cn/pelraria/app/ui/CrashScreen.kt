/*
 * Draws a full-screen notice after a failed launch: a heading, a hint asking the user to send a
 * screenshot, the given text in a scrollable monospace block, and a full-width button. The only
 * state it holds is the scroll position. The caller decides when to show the screen, and what
 * continuing does is left to onContinue.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted

/**
 * 上次启动异常时展示的屏：标题、说明、可滚动的等宽错误文本，
 * 以及一个「继续使用」按钮，点击后交给 [onContinue] 处理。
 */
@Composable
fun CrashScreen(text: String, onContinue: () -> Unit) {
    // The background is a fixed color literal, so it does not follow the app theme's surface
    // color.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFFFFCF7)) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
            Text("上次启动异常", color = BrandInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("下面这段是给技术排查用的，麻烦截图发给管理员。点「继续使用」可以照常进入。",
                color = InkMuted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            // 错误正文：等宽字体 + 可滚
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            ) {
                // The enclosing column has weight(1f), so it gets only the height left after the
                // heading, spacers and 48dp button. Long error text scrolls inside it instead of
                // pushing the button off screen.
                Text(text, color = BrandInk, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(10.dp))
            // The click only calls onContinue. The screen does not dismiss itself.
            Button(onClick = onContinue,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary)) { Text("继续使用") }
        }
    }
}
