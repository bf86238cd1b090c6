package com.example.panicbutton

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = TestHost()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun openScreen(): List<View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(activity.window.decorView)
        // The form is filled once the stored settings are read.
        host.waitUntil { all.filterIsInstance<EditText>().any { it.text.toString() == "2" } }
        return all
    }

    // Each field stands right after its caption.
    private fun List<View>.field(caption: String) = this[indexOfFirst { it is TextView && it.text == caption } + 1] as EditText

    private fun List<View>.click(text: String) = first { it is TextView && it.text == text }.performClick()

    @Test
    fun saveStoresFormAndKeepsOtherValues() {
        runBlocking { host.prefs.setSmsLocationCommandKeyword("де ти") }
        val screen = openScreen()
        screen.field("Номер для SMS тривоги").setText("+380501112233")
        screen.field("Тривалість фрагмента запису, хв").setText("5")
        screen.field("ID папки Google Drive").setText("folder-1")
        screen.field("Інтервал перевірок, год").setText("3")
        (screen.first { it is CheckBox && it.text == "Перевірки самопочуття" } as CheckBox).isChecked = true
        screen.click("Зберегти")
        host.waitUntil { host.work("safety_check_wellness").isNotEmpty() }

        val settings = host.settings()
        assertEquals("+380501112233", settings.contactNumber)
        assertEquals("5", settings.chunkMinutes)
        assertEquals("folder-1", settings.googleFolderId)
        assertEquals(PanicSettings().messageTemplate, settings.messageTemplate)
        assertEquals("де ти", settings.smsLocationCommandKeyword)
        assertTrue(settings.wellnessEnabled)
        assertEquals(1, host.work("safety_check_wellness").count { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun buttonsStartAlarmAndDelayedAlert() {
        val screen = openScreen()
        screen.click("Почати тривогу")
        assertEquals(PanicService.ACTION_START, shadowOf(host.app).nextStartedService.action)

        screen.field("Відкласти тривогу на, хв").setText("15")
        val before = System.currentTimeMillis()
        screen.click("Відкласти тривогу")
        host.waitUntil { host.work("safety_check_delayed").isNotEmpty() }

        val settings = host.settings()
        assertTrue(settings.delayedAlertActive)
        assertTrue(settings.delayedAlertTriggerAt - before in 15 * 60_000L..15 * 60_000L + 5_000L)
        assertEquals(WorkInfo.State.ENQUEUED, host.work("safety_check_delayed").single().state)
    }

    @Test
    fun rootAutoResumeStartsAlarmWithoutStartupSms() {
        val intent = Intent(host.app, MainActivity::class.java).putExtra(RootManager.EXTRA_ROOT_AUTO_RESUME, true)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val started = shadowOf(host.app).nextStartedService
        assertEquals(PanicService.ACTION_START, started.action)
        assertTrue(started.getBooleanExtra(PanicService.EXTRA_SUPPRESS_STARTUP_SMS, false))
    }
}
