/*
 * Runs a time-boxed DNS-SD discovery on the Wi-Fi network for a service type sent from Dart. It
 * replies with resolved services as maps of name, address and TXT records. Each probe resolves
 * found services into a per-call list, and a main-looper timer stops discovery after TIMEOUT_MS
 * and sends what was collected. All replies pass through one guarded finish, so each call is
 * answered at most once, and dispose stops any later reply and any running discovery. Without a
 * serviceType or below API 34 the reply is null; with no Wi-Fi network or NSD service it is an
 * empty list.
 */
package com.lanvarel.iot.app.redbox.redbox_flutter

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor

class NsdProbeHandler(
    private val context: Context,
    private val messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    /**
     * Schedules discovery timeouts and NSD callbacks; dispose clears every callback posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isDisposed = false
    /**
     * Runs each NSD callback on the main thread, where the timeout reads entries and replies.
     */
    private val executor = Executor { command -> handler.post(command) }
    /**
     * Timeout actions of discoveries still running, keyed by their listener.
     */
    private val pendingStops = HashMap<NsdManager.DiscoveryListener, Runnable>()

    fun register() {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    fun dispose() {
        // Set before clearing callbacks so finish and late resolve callbacks stop replying or
        // adding entries.
        isDisposed = true
        handler.removeCallbacksAndMessages(null)
        // Runs the dropped timeouts' stops, so no discovery outlives dispose.
        pendingStops.values.toList().forEach { it.run() }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "probe") {
            result.notImplemented()
            return
        }
        val serviceType = call.argument<String>("serviceType")
        // probe is annotated as needing API 34, so older devices get null, which Dart can tell
        // apart from an empty list.
        if (serviceType == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            result.success(null)
            return
        }
        probe(serviceType, result)
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun probe(serviceType: String, result: MethodChannel.Result) {
        // Wi-Fi lookup runs before the NSD check, but either failure gives the same empty-list
        // reply.
        val network = findWifiNetwork()
        val nsdManager =
            context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
                ?: run {
                    result.success(emptyList<Map<String, Any?>>())
                    return
                }
        if (network == null) {
            result.success(emptyList<Map<String, Any?>>())
            return
        }
        val entries = ArrayList<Map<String, Any?>>()
        // Per-call flag shared by the timeout, the start-failure callback and the exception path.
        var isFinished = false
        // Replies at most once, and never after dispose.
        fun finish() {
            if (isFinished || isDisposed) return
            isFinished = true
            result.success(entries)
        }

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // A failed start replies at once with the still-empty list instead of waiting for
                // the timeout.
                finish()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

            override fun onDiscoveryStarted(serviceType: String) = Unit

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                if (serviceInfo == null) return
                // An exception while starting a resolve is swallowed, so that service is simply
                // left out.
                try {
                    nsdManager.resolveService(
                        serviceInfo,
                        executor,
                        object : NsdManager.ResolveListener {
                            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) = Unit

                            override fun onServiceResolved(resolved: NsdServiceInfo?) {
                                if (resolved == null || isDisposed) return
                                // Only the first host address is kept; a service resolved without
                                // any address is skipped.
                                val address =
                                    resolved.hostAddresses.firstOrNull()?.hostAddress ?: return
                                val txt = HashMap<String, String>()
                                for ((key, value) in resolved.attributes) {
                                    // TXT values arrive as bytes and are decoded as UTF-8; a key
                                    // with no value maps to an empty string.
                                    txt[key] = value?.toString(Charsets.UTF_8).orEmpty()
                                }
                                // Entries appear in resolve-completion order, with a missing
                                // service name sent as an empty string.
                                entries.add(
                                    mapOf(
                                        "name" to (resolved.serviceName ?: ""),
                                        "address" to address,
                                        "txt" to txt,
                                    ),
                                )
                            }
                        },
                    )
                } catch (_: Exception) {
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo?) = Unit
        }

        // Timeout action: stop discovery, ignore any stop error, then reply with what has been
        // gathered.
        val stopDiscovery = Runnable {
            pendingStops.remove(discoveryListener)
            try {
                nsdManager.stopServiceDiscovery(discoveryListener)
            } catch (_: Exception) {
            }
            finish()
        }
        try {
            nsdManager.discoverServices(
                serviceType,
                NsdManager.PROTOCOL_DNS_SD,
                network,
                executor,
                discoveryListener,
            )
            // The timer is posted only after discovery starts without throwing; with 8000 ms the
            // reply comes about 8 seconds later unless start fails first.
            handler.postDelayed(stopDiscovery, TIMEOUT_MS)
            pendingStops[discoveryListener] = stopDiscovery
        } catch (_: Exception) {
            // When discoverServices throws, any timer is cancelled and the reply goes out at once.
            handler.removeCallbacks(stopDiscovery)
            finish()
        }
    }

    private fun findWifiNetwork(): Network? {
        val connectivity =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
        // Returns the first network in allNetworks order that reports a Wi-Fi transport, skipping
        // networks with no capabilities.
        for (network in connectivity.allNetworks) {
            val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network
            }
        }
        return null
    }

    companion object {
        /** Wire channel id shared with the Dart side. */
        const val CHANNEL: String = "com.lanvarel.iot.app.redbox.lead/nsd_probe"
        private const val TIMEOUT_MS = 8_000L
    }
}
