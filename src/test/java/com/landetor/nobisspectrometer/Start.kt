package com.landetor.nobisspectrometer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.NSP32Device
import java.io.File

/**
 * The start (see README): launches the app as Android would, with Bluetooth on and the NSP32
 * stand-in in range, saves the screen to target/start.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Host.bluetooth(true)
        NSP32Device().advertise()
        Host.startService()
        val main = Host.launch(MainActivity::class.java)
        Host.settle(500)
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start.png; it shows:")
        show(root)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank())
            println("  ${v.javaClass.simpleName}: ${v.text}${if (v.isEnabled) "" else " (disabled)"}")
        else if (v !is ViewGroup && v.contentDescription != null)
            println("  ${v.javaClass.simpleName}: ${v.contentDescription}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
