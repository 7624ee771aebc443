/*
 * Shows the previous crash report, if there is one, before the main UI. Once the user continues
 * past it, the activity builds a session and hands it to the root screen.
 */
package cn.pelraria.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.pelraria.app.data.UnifiedSession
import cn.pelraria.app.ui.CrashScreen
import cn.pelraria.app.ui.UnifiedRoot
import cn.pelraria.app.ui.theme.PelrariaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 取出上一次崩溃，有的话先展示崩溃页
        val lastCrash = CrashGuard.takeLast(this)

        setContent {
            PelrariaTheme {
                // The flag starts true only when a stored crash was found. takeLast has already
                // cleared that record, so the same crash is shown only once.
                var showCrash by remember { mutableStateOf(lastCrash != null) }
                if (showCrash) {
                    CrashScreen(lastCrash ?: "", onContinue = { showCrash = false })
                } else {
                    // remember keeps one session across recompositions of this branch.
                    val session = remember { UnifiedSession(this@MainActivity) }
                    UnifiedRoot(session) {}
                }
            }
        }
    }
}
