/*
 * Shared helpers for member screens. rememberAsync runs a suspend loader on IO and exposes its
 * result as Async state. AsyncContent turns that state into a spinner, an error line, an empty
 * hint or the caller's content. The rest are small layout, title, money and button pieces that
 * give screens a common look. A screen usually passes rememberAsync's return value straight into
 * AsyncContent.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.ui.screens.SurfaceCard
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程加载一次；keys 变化时重新加载。 */
@Composable
fun <T> rememberAsync(vararg keys: Any?, load: suspend () -> T): Async<T> {
    // Keyed on the same keys as the effect below. New keys discard the old result, and the state
    // starts again from Async()'s defaults.
    var state by remember(*keys) { mutableStateOf(Async<T>()) }
    // When the keys change, the running load is cancelled and a new one starts, so a stale result
    // cannot overwrite a newer one.
    LaunchedEffect(*keys) {
        state = try {
            Async(loading = false, data = withContext(Dispatchers.IO) { load() })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving the screen ends the
            // coroutine instead of being shown as a load error.
            throw e
        } catch (e: Exception) {
            // Only Exception is caught. A failure with a null message shows the fixed text
            // instead.
            Async(loading = false, error = e.message ?: "加载失败")
        }
    }
    return state
}

/** 加载中转圈，出错显示原因，无数据显示 [empty]，否则交给 [content]。 */
@Composable
fun <T> AsyncContent(state: Async<T>, modifier: Modifier = Modifier, empty: String, content: @Composable (T) -> Unit) {
    val data = state.data
    // The order of checks matters. A state that is still loading always shows the spinner, and an
    // error is shown even if data is also present.
    when {
        state.loading -> Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        state.error != null -> Text(state.error, modifier, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        // `data == null` also covers a loader that returned null, so `content` is only ever called
        // with a non-null value.
        state.isEmpty || data == null -> Text(empty, modifier.padding(vertical = 6.dp), color = InkMuted, fontSize = 13.sp)
        else -> content(data)
    }
}

/** 会员页通用骨架：可滚动、带内边距的列。 */
@Composable
fun ScreenScaffold(content: @Composable ColumnScope.() -> Unit) {
    // Padding is applied after verticalScroll, so it sits inside the scrolled area and scrolls
    // together with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), content = content)
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 16.dp, bottom = 8.dp), color = BrandInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = SurfaceCard(modifier, content)

/**
 * Always two decimals, for example 368.5 becomes "¥368.50" and 55.5 becomes "¥55.50".
 */
fun money(v: Double): String = "¥%.2f".format(v)

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary),
    ) { Text(text) }
}
