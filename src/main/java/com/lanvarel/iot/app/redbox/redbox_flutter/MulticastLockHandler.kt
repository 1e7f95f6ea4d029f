/*
 * Lets the Dart side take and drop a Wi-Fi multicast lock over a method channel. "acquire" creates
 * and holds one lock and reports success; "release" and dispose both drop it, and the nullable
 * lock field is the only state.
 */
package com.lanvarel.iot.app.redbox.redbox_flutter

import android.content.Context
import android.net.wifi.WifiManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MulticastLockHandler(
    private val context: Context,
    private val messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private var multicastLock: WifiManager.MulticastLock? = null

    fun register() {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "acquire" -> result.success(acquire())
            "release" -> {
                release()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun dispose() {
        release()
    }

    private fun acquire(): Boolean {
        // Repeated acquire calls reuse the held lock instead of creating another.
        if (multicastLock?.isHeld == true) return true
        val manager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return false
        multicastLock = manager.createMulticastLock("redbox_host_local").apply {
            // With reference counting off, one release frees the lock however many times acquire
            // ran.
            setReferenceCounted(false)
            acquire()
        }
        return true
    }

    private fun release() {
        val lock = multicastLock ?: return
        // Clearing the field first makes a second release or dispose a no-op.
        multicastLock = null
        if (lock.isHeld) lock.release()
    }

    companion object {
        /** Wire channel id shared with the Dart side. */
        const val CHANNEL: String = "com.lanvarel.iot.app.redbox.lead/multicast_lock"
    }
}
