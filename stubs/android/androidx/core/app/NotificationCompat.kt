// Stand-in for androidx.core's NotificationCompat: a thin pass-through to the framework's
// Notification.Builder, with the members the app calls.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    @Suppress("DEPRECATION")
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    @Suppress("DEPRECATION")
    const val PRIORITY_LOW = Notification.PRIORITY_LOW

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()
        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
    }

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        /**
         * Only these setters exist, unlike androidx's NotificationCompat.Builder, which offers
         * many more.
         */
        private val b = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { b.setStyle(style.style) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setDefaults(defaults: Int) = apply { b.setDefaults(defaults) }
        fun build(): Notification = b.build()
    }
}
