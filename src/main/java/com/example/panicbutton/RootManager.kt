package com.example.panicbutton

import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Actions that need root. Only used when the user turned on root mode.
 */
class RootManager(private val context: Context) {

    // Opens MainActivity through su, which is allowed even where the app itself may not start an
    // activity from the background. Any error, a refusal or no answer in time gives false.
    fun launchRootAutoResumeMainActivity(): Boolean {
        return try {
            val component = "${context.packageName}/${MainActivity::class.java.name}"
            val command = "am start -n $component --ez $EXTRA_ROOT_AUTO_RESUME true"
            val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
            if (!process.waitFor(SU_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy()
                false
            } else {
                process.exitValue() == 0
            }
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        const val EXTRA_ROOT_AUTO_RESUME = "extra_root_auto_resume"
        private const val SU_TIMEOUT_SECONDS = 15L
    }
}
