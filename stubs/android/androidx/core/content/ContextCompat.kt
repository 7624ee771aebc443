// Stand-in for androidx.core's ContextCompat: passes through to the framework's Context calls.
package androidx.core.content

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
    fun startForegroundService(context: Context, intent: Intent): ComponentName? = context.startForegroundService(intent)
}
