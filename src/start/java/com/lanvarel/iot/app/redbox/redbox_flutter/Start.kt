/*
 * The start: builds MainActivity under Robolectric, puts the input file's services on the
 * stand-in Wi-Fi network and plays the Dart side of both channels, printing each reply and
 * whether the multicast lock is held. Run: mvn -q test -Dtest=Start -Dinput=example/input.txt
 */
package com.lanvarel.iot.app.redbox.redbox_flutter

import android.net.wifi.WifiManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowNsdNetwork

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val lines = File(System.getProperty("input", "example/input.txt")).readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        val activity = controller.get()
        val wifi = shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java))
        ShadowNsdNetwork.connectWifi(activity, "no-wifi" !in lines)
        for (line in lines) {
            val words = line.split(Regex("\\s+"))
            var reply = ""
            when (words[0]) {
                "service" -> {
                    val txt = words.drop(4).map { it.split("=", limit = 2) }.associate { it[0] to it.getOrNull(1) }
                    ShadowNsdNetwork.put(words[1], words[2], words[3].split(","), txt)
                    continue
                }
                "call" -> {
                    val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
                    val call = DartCall(messenger, CHANNELS.getValue(words[1]), words[2], words.getOrNull(3))
                    call.runPastTimeout()
                    reply = (if (call.replies.isEmpty()) "no reply" else call.replies.joinToString()) + "; "
                }
                "reconfigure" -> activity.configureFlutterEngine(activity.flutterEngine)
                "destroy" -> controller.pause().stop().destroy()
                else -> continue
            }
            println("$line -> ${reply}multicast lock held: ${wifi.activeLockCount > 0}")
        }
    }

    companion object {
        val CHANNELS = mapOf("multicast_lock" to MulticastLockHandler.CHANNEL, "nsd_probe" to NsdProbeHandler.CHANNEL)
    }
}

/** Plays the Dart side of one call: sends it on a channel and keeps every reply that comes back. */
class DartCall(messenger: BinaryMessenger, channel: String, method: String, serviceType: String? = null) :
    MethodChannel.Result {
    val replies = ArrayList<Any?>()

    init {
        messenger.send(channel, method, serviceType?.let { mapOf("serviceType" to it) }, this)
    }

    override fun success(result: Any?) {
        replies += result
    }

    override fun notImplemented() {
        replies += NOT_IMPLEMENTED
    }

    /** Runs the main looper past the 8 s probe timeout. */
    fun runPastTimeout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    }

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
    }
}
