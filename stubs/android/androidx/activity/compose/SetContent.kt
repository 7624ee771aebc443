// Stand-in for androidx.activity.compose.setContent: keeps the content, with LocalContext bound to
// the activity, for the headless Compose scene that shows it.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    composeContent = { CompositionLocalProvider(LocalContext provides activity) { content() } }
}
