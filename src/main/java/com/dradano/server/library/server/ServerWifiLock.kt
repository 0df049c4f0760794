/*
 * Holds a single Wi-Fi lock for the server, acquiring it when the server's start address is
 * expected to use Wi-Fi and releasing it otherwise. lockIfNeeded decides with isLockNeeded,
 * creates the lock lazily through getLock on first need, and acquires it only if it is not already
 * held. unlock releases it only while held, so repeated calls do not stack acquisitions.
 */
package com.dradano.server.library.server

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.dradano.server.library.model.NetworkInterface

class ServerWifiLock {
    private var lock: WifiManager.WifiLock? = null

    /**
     * Returns null when no WifiManager is available, in which case lockIfNeeded never acquires
     * anything. The lock is reference counted, so each acquire needs a matching release.
     */
    private fun createLock(application: Application): WifiManager.WifiLock? =
            ContextCompat.getSystemService(
                    application,
                    WifiManager::class.java
            )
                    ?.let { manager ->
                        manager
                                .createWifiLock(WifiManager.WIFI_MODE_FULL, "ServersForAndroid")
                                .also { it.setReferenceCounted(true) }
                    }

    private fun isLockNeeded(context: Context, address: NetworkInterface.ServerStartAddress): Boolean {
        var needed = false
        // Below Android M the result is always false, so lockIfNeeded there only ever releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (address.networkInterface.isWifi) {
                needed = true
            } else if (address.networkInterface == NetworkInterface.ALL) {
                needed = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                        ?.activeNetworkInfo
                        ?.let {
                            it.type == ConnectivityManager.TYPE_WIFI
                        } ?: false
            }
        }
        return needed
    }

    private fun getLock(application: Application): WifiManager.WifiLock? {
        if (lock == null) {
            lock = createLock(application)
        }
        return lock
    }

    fun lockIfNeeded(application: Application, address: NetworkInterface.ServerStartAddress) {
        if (isLockNeeded(application, address)) {
            if (getLock(application)?.isHeld == false) {
                // The lock field was set by getLock just above, so this acquires the same instance
                // whose isHeld was checked.
                lock?.acquire()
            }
        } else {
            unlock()
        }
    }

    fun unlock() {
        if (lock?.isHeld == true) {
            lock?.release()
        }
    }
}
