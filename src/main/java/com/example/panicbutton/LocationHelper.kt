/*
 * Gets the device position three ways without ever throwing: one fresh fix bounded by a timeout,
 * the newest cached fix across enabled providers, and a running stream of updates kept in
 * latestLocation. Each entry point first checks that the manager exists and that fine or coarse
 * permission is granted, then takes its provider order from enabledProviders. startLocationUpdates
 * and stopLocationUpdates pair up around the shared listener field, and getLatestLocation reads
 * whatever that listener last stored.
 */
package com.example.panicbutton

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import androidx.core.os.CancellationSignal
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Location through the framework's LocationManager only, so it works without Play services.
 * Without permission, or on any error, every read gives null and nothing throws: a missing
 * location must never stop an alarm SMS.
 */
@SuppressLint("MissingPermission")
class LocationHelper(private val context: Context) {
    /**
     * getSystemService can return null, so every method bails out with null or does nothing when
     * this is missing.
     */
    private val manager: LocationManager? = context.getSystemService(LocationManager::class.java)

    // Callbacks run on the thread that delivers them, so no looper has to be free for them.
    private val directExecutor = Executor { it.run() }

    /**
     * Written on whatever thread delivers an update and read by getLatestLocation on another
     * thread, so the write must be visible across threads.
     */
    @Volatile
    private var latestLocation: Location? = null
    /**
     * Non-null means updates are registered; startLocationUpdates uses it to avoid registering
     * twice.
     */
    private var listener: LocationListenerCompat? = null

    /**
     * Gives null when there is no manager, no permission, no enabled provider, a timeout or an
     * error. Only the first provider is asked, which is GPS whenever GPS is enabled.
     */
    suspend fun getCurrentLocationSafe(timeoutMs: Long = 10_000L): Location? {
        val manager = manager ?: return null
        if (!hasPermission()) return null
        return try {
            val provider = enabledProviders(manager).firstOrNull() ?: return null
            val signal = CancellationSignal()
            // On timeout the inner coroutine is cancelled, which cancels the signal and withdraws
            // the platform request, and the result is null.
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine { cont ->
                    cont.invokeOnCancellation { signal.cancel() }
                    // The platform may hand back a null location, which passes through as the
                    // result. The isActive check stops a late callback from resuming a coroutine
                    // that was already cancelled.
                    LocationManagerCompat.getCurrentLocation(manager, provider, signal, directExecutor) { location ->
                        if (cont.isActive) cont.resume(location)
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Takes the cached fix with the largest time across all enabled providers. For example, a GPS
     * fix from 10:00 loses to a network fix from 10:05.
     */
    fun getLastKnownLocationSafe(): Location? {
        val manager = manager ?: return null
        if (!hasPermission()) return null
        return try {
            enabledProviders(manager)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Registers one listener on every enabled provider. The field is set only after all
     * registrations succeed, so a failed start leaves the helper looking stopped.
     */
    fun startLocationUpdates() {
        val manager = manager ?: return
        if (!hasPermission() || listener != null) return
        try {
            val newListener = LocationListenerCompat { latestLocation = it }
            // Asks for an update interval of 2 seconds.
            val request = LocationRequestCompat.Builder(2_000L).build()
            enabledProviders(manager).forEach { provider ->
                LocationManagerCompat.requestLocationUpdates(manager, provider, request, directExecutor, newListener)
            }
            listener = newListener
        } catch (_: Exception) {
        }
    }

    /**
     * Permission is checked again on each read, so a fix stored before permission was revoked is
     * not handed out.
     */
    fun getLatestLocation(): Location? = if (hasPermission()) latestLocation else null

    /**
     * The field is cleared before removal, so a later start can register again even if removal
     * throws.
     */
    fun stopLocationUpdates() {
        val current = listener ?: return
        listener = null
        try {
            manager?.let { LocationManagerCompat.removeUpdates(it, current) }
        } catch (_: Exception) {
        }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // GPS first, as it is the most precise; the passive provider never gives a fix of its own.
    private fun enabledProviders(manager: LocationManager): List<String> =
        manager.getProviders(true)
            .filter { it != LocationManager.PASSIVE_PROVIDER }
            .sortedBy { if (it == LocationManager.GPS_PROVIDER) 0 else 1 }
}
