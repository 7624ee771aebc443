// Stand-in for androidx.activity's ComponentActivity (Google's Maven is not reachable here):
// a plain framework Activity that keeps what setContent was given, for the headless Compose host.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var composeContent: (@Composable () -> Unit)? = null
        internal set
}
