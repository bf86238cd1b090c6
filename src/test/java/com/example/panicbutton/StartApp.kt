package com.example.panicbutton

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: Robolectric hosts the app, and this launcher does only the host's
 * part (grants the permissions a user would, opens MainActivity) and prints what the screen shows.
 * It is left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun show(view: View) {
        when (view) {
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
            is CheckBox -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
            is Button -> println("( ${view.text} )")
            is EditText -> println("  > ${view.text}")
            is TextView -> println(view.text)
        }
    }

    @Test
    fun start() {
        // WorkManager starts on demand from the app's own configuration, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The form fills in once the settings are read off the main thread.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("=== ${activity.packageManager.getApplicationLabel(activity.applicationInfo)} ===")
        show(activity.window.decorView)
    }
}
