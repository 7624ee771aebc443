// Stand-in for androidx.core's NotificationManagerCompat: passes through to the framework's
// NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/**
 * Only notify exists here; androidx's class has many more members.
 */
class NotificationManagerCompat private constructor(private val nm: NotificationManager) {
    fun notify(id: Int, notification: Notification) = nm.notify(id, notification)

    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }
}
