// Host piece for the headless Compose scene (tests and the phone start): the scene's UI thread is
// AWT's event thread, which plays Android's main thread, so it gets a Looper (toasts need one).
// AWT may replace an idle event thread, so each dispatch checks.
package stubs

import android.os.Looper
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit

fun giveUiThreadALooper() {
    Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
        override fun dispatchEvent(event: AWTEvent) {
            if (Looper.myLooper() == null) Looper.prepare()
            super.dispatchEvent(event)
        }
    })
}
