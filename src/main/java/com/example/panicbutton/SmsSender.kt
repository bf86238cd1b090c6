/*
 * Sends a text message through the platform SmsManager and suspends until every part reports a
 * sent status, a timeout passes, or sending throws, then returns a success flag with a short
 * detail tag. Each call registers a receiver for a fresh action string, and each message part gets
 * a PendingIntent back to that action carrying its part index. The receiver collects one code per
 * part and resumes the coroutine once all parts have reported. The receiver is unregistered on
 * completion, on a send exception or on cancellation.
 */
package com.example.panicbutton

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends SMS and awaits SENT status broadcast.
 * Supports long messages via multipart sending.
 */
class SmsSender(private val context: Context) {

    /**
     * details is a tag such as "sent_ok", "sent_timeout" or "exception:<class>", not text meant
     * for a user.
     */
    data class Result(val sent: Boolean, val details: String)

    suspend fun sendAndAwait(
        number: String,
        message: String,
        timeoutMs: Long = 20_000L
    ): Result {
        /**
         * Returning here, before any manager lookup, means no receiver is ever registered for a
         * blank number.
         */
        if (number.isBlank()) return Result(false, "target_phone_blank")

        /**
         * On API 31 and later the manager comes from getSystemService, which may return null.
         * Older versions use the deprecated default instance.
         */
        val smsManager: SmsManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

        if (smsManager == null) return Result(false, "sms_manager_unavailable")

        /**
         * The random UUID suffix gives each call its own action, so concurrent sends do not pick
         * up each other's status broadcasts.
         */
        val action = "com.example.panicbutton.SMS_SENT.${UUID.randomUUID()}"
        /**
         * parts.size decides between the single and multipart send paths, and it sets how many
         * status codes must arrive before the result is known.
         */
        val parts = smsManager.divideMessage(message)

        /**
         * On timeout the inner coroutine is cancelled, which runs the invokeOnCancellation
         * cleanup, and the block yields null.
         */
        val result = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Result> { cont ->
                val appContext = context.applicationContext

                // Track results per part; 0 means the part has not reported yet
                val codes = MutableList(parts.size) { 0 }

                // resumed keeps the continuation from being resumed a second time by a late
                // broadcast or by the exception path.
                var resumed = false
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context?, intent: Intent?) {
                        // An index outside the list, for example the -1 default when the extra is
                        // missing, records nothing, but the all-reported check still runs.
                        val idx = intent?.getIntExtra(EXTRA_PART_INDEX, -1) ?: -1
                        val code = resultCode
                        if (idx >= 0 && idx < codes.size) codes[idx] = code

                        // All parts reported?
                        if (codes.all { it != 0 }) {
                            if (!resumed) {
                                resumed = true
                                try { appContext.unregisterReceiver(this) } catch (_: Throwable) {}
                                // The first non-OK code in part order becomes the reported
                                // failure. For example, three parts with OK, NO_SERVICE, OK give
                                // "multipart_failed_sent_error_no_service_parts_3".
                                val fail = codes.firstOrNull { it != Activity.RESULT_OK }
                                val details = when (fail) {
                                    null -> if (parts.size > 1) "multipart_sent_ok_parts_${parts.size}" else "sent_ok"
                                    else -> {
                                        val base = resultCodeToDetails(fail)
                                        if (parts.size > 1) "multipart_failed_${base}_parts_${parts.size}" else base
                                    }
                                }
                                cont.resume(Result(fail == null, details))
                            }
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("DEPRECATION")
                    appContext.registerReceiver(receiver, IntentFilter(action))
                }

                // Exceptions from unregistering a receiver that was already removed are swallowed.
                cont.invokeOnCancellation {
                    try { appContext.unregisterReceiver(receiver) } catch (_: Throwable) {}
                }

                try {
                    if (parts.size > 1) {
                        val sentIntents = ArrayList<PendingIntent>(parts.size)
                        for (i in parts.indices) {
                            // A request code of action.hashCode()+i keeps each part's
                            // PendingIntent distinct, so their part-index extras are not
                            // overwritten by FLAG_UPDATE_CURRENT.
                            val pi = PendingIntent.getBroadcast(
                                context,
                                (action.hashCode() + i),
                                Intent(action).setPackage(context.packageName).putExtra(EXTRA_PART_INDEX, i),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            sentIntents.add(pi)
                        }

                        smsManager.sendMultipartTextMessage(number, null, ArrayList(parts), sentIntents, null)
                    } else {
                        val sentIntent = PendingIntent.getBroadcast(
                            context,
                            action.hashCode(),
                            Intent(action).setPackage(context.packageName).putExtra(EXTRA_PART_INDEX, 0),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        smsManager.sendTextMessage(number, null, message, sentIntent, null)
                    }
                } catch (e: Exception) {
                    // After a thrown send no status broadcast will come, so the receiver is
                    // removed and the call resumes at once with the exception's class name.
                    try { appContext.unregisterReceiver(receiver) } catch (_: Throwable) {}
                    if (!resumed) {
                        resumed = true
                        cont.resume(Result(false, "exception:${e.javaClass.simpleName}"))
                    }
                }
            }
        }

        /**
         * A null result here can only come from the timeout.
         */
        return result ?: Result(
            false,
            if (parts.size > 1) "multipart_sent_timeout_parts_${parts.size}" else "sent_timeout"
        )
    }

    /**
     * Codes without a named case keep their number, so code 7 becomes "sent_error_code_7".
     */
    private fun resultCodeToDetails(code: Int): String = when (code) {
        Activity.RESULT_OK -> "sent_ok"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "sent_error_generic_failure"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "sent_error_no_service"
        SmsManager.RESULT_ERROR_NULL_PDU -> "sent_error_null_pdu"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "sent_error_radio_off"
        else -> "sent_error_code_$code"
    }

    private companion object {
        /**
         * This is the intent extra key that carries each part's index from the PendingIntent to
         * the receiver.
         */
        const val EXTRA_PART_INDEX = "part_index"
    }
}
