package com.landetor.nobisspectrometer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Does the Android host's part under Robolectric, and no more: Bluetooth on or off, BleService
 * created and handed to every bindService, activities started for a result opened and their
 * results handed back, and time let pass while the main looper runs.
 */
object Host {
    fun bluetooth(on: Boolean) = shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)

    /** Creates BleService as the system would on the first start or bind. */
    fun startService(): BleService {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, BleService::class.java)
        val service = Robolectric.buildService(BleService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BleService::class.java), service.onBind(intent))
        return service
    }

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /** Launches an activity as the launcher or a started intent would, up to resumed. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /**
     * Opens the activity that the last startActivity(ForResult) of [from] asked for; [from] is
     * paused and stopped beneath it.
     */
    fun <T : Activity> open(from: Activity, cls: Class<T>): T {
        val started = shadowOf(from).peekNextStartedActivityForResult()?.intent ?: shadowOf(from).peekNextStartedActivity()
        controllers[from]?.pause()?.stop()
        return launch(cls, Intent(started))
    }

    /** Recreates [activity] as a rotation would, and gives the new instance. */
    fun <T : Activity> recreate(activity: T): T {
        @Suppress("UNCHECKED_CAST")
        val controller = controllers.remove(activity)!!.recreate() as ActivityController<T>
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Finishes [finished] and hands its result back to [from], which comes to the front again. */
    fun returnResult(from: Activity, finished: Activity) {
        controllers.remove(finished)?.pause()?.stop()?.destroy()
        val request = shadowOf(from).nextStartedActivityForResult
        val parent = controllers[from]
        parent?.restart()
        shadowOf(from).receiveResult(request.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
        parent?.resume()
    }

    /**
     * Ends a test's links, and lets what they still had under way finish within the test, so that
     * none of it reaches the next one.
     */
    fun disconnect(vararg devices: standin.NSP32Device) {
        devices.forEach { it.dropLink() }
        settle(200)
    }

    /**
     * Lets up to [timeoutMs] pass, on the main looper's clock and at least as long in real time,
     * until [done] holds.
     */
    fun settle(timeoutMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        repeat((timeoutMs / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
