/*
 * Tests SmsSender.sendAndAwait against TestHost's SMS shadow. Each case builds its own host with
 * the result code to report, or with no report at all, then checks the returned Result(sent,
 * details) and the messages the host recorded.
 */
package com.example.panicbutton

import android.telephony.SmsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsSenderTest {

    // The send runs off the main thread, as in the app, while the host answers on the main looper.
    private fun send(host: TestHost, number: String, text: String, timeoutMs: Long = 20_000L): SmsSender.Result =
        runBlocking {
            // Running on IO keeps the main looper free, so waitUntil can pump it and deliver the
            // sent report that the sender is waiting for.
            val result = async(Dispatchers.IO) { SmsSender(host.app).sendAndAwait(number, text, timeoutMs) }
            host.waitUntil { result.isCompleted }
            result.await()
        }

    @Test
    fun onePartReportsSentOk() {
        val host = TestHost()
        assertEquals(SmsSender.Result(true, "sent_ok"), send(host, "+380501112233", "Тест"))
        assertEquals(listOf("+380501112233" to "Тест"), host.sentSms)
    }

    @Test
    fun failedPartReportsItsError() {
        val host = TestHost(smsResultCode = SmsManager.RESULT_ERROR_NO_SERVICE)
        assertEquals(SmsSender.Result(false, "sent_error_no_service"), send(host, "+380501112233", "Тест"))
    }

    @Test
    fun longTextGoesAsMultipart() {
        val host = TestHost()
        // 22 characters repeated 20 times make 440 Cyrillic characters, more than one SMS part
        // holds, so the sender must split them.
        val text = "Довгий текст тривоги. ".repeat(20)
        val result = send(host, "+380501112233", text)
        assertTrue(result.details, result.sent && result.details.matches(Regex("multipart_sent_ok_parts_[2-9]\\d*")))
        // The host joins the parts with no separator, so the whole text must come back unchanged.
        assertEquals(text, host.sentSms.single().second)
    }

    @Test
    fun blankNumberIsNotSent() {
        val host = TestHost()
        assertEquals(SmsSender.Result(false, "target_phone_blank"), send(host, " ", "Тест"))
        assertTrue(host.sentSms.isEmpty())
    }

    @Test
    fun noReportEndsInTimeout() {
        // No sent report is ever delivered, so the 300 ms timeout decides the result.
        val host = TestHost(answerSms = false)
        assertEquals(SmsSender.Result(false, "sent_timeout"), send(host, "+380501112233", "Тест", timeoutMs = 300L))
    }
}
