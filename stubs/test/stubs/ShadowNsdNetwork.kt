/*
 * Stand-in for a Wi-Fi network and the devices on it that answer DNS-SD: a Robolectric shadow of
 * NsdManager that holds the services put on the network. Discovery reports each held service of
 * the asked type, resolve answers with its address and TXT attributes, and failStart makes the
 * next discoveries fail to start. The Wi-Fi network itself is Robolectric's ConnectivityManager.
 */
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class ShadowNsdNetwork : ShadowNsdManager() {
    @Implementation
    override fun discoverServices(
        serviceType: String,
        protocolType: Int,
        network: Network?,
        executor: Executor,
        listener: NsdManager.DiscoveryListener,
    ) {
        if (failStart) {
            executor.execute { listener.onStartDiscoveryFailed(serviceType, NsdManager.FAILURE_INTERNAL_ERROR) }
            return
        }
        super.discoverServices(serviceType, protocolType, network, executor, listener)
        for (service in services.filter { it.serviceType == serviceType }) {
            // Discovery carries only the name and type; the rest comes from resolve.
            val found = NsdServiceInfo(service.serviceName, service.serviceType)
            executor.execute { listener.onServiceFound(found) }
        }
    }

    @Implementation
    fun resolveService(serviceInfo: NsdServiceInfo, executor: Executor, listener: NsdManager.ResolveListener) {
        val held = services.firstOrNull {
            it.serviceName == serviceInfo.serviceName && it.serviceType == serviceInfo.serviceType
        }
        executor.execute {
            if (held == null) {
                listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
            } else {
                listener.onServiceResolved(held)
            }
        }
    }

    companion object {
        private val services = ArrayList<NsdServiceInfo>()
        var failStart = false

        /** Puts a service on the network; a null TXT value is a key with no value. */
        fun put(name: String, type: String, addresses: List<String>, txt: Map<String, String?>) {
            services += NsdServiceInfo(name, type).apply {
                hostAddresses = addresses.map { InetAddress.getByName(it) }
                txt.forEach { (key, value) -> setAttribute(key, value) }
            }
        }

        /** Leaves the device on one Wi-Fi network, or on none. */
        fun connectWifi(context: Context, isConnected: Boolean) {
            val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
            connectivity.clearAllNetworks()
            if (!isConnected) return
            val network = ShadowNetwork.newInstance(1)
            connectivity.addNetwork(network, null)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            connectivity.setNetworkCapabilities(network, capabilities)
        }

        /** Takes every service off the network and lets discovery start again. */
        fun clear() {
            services.clear()
            failStart = false
        }
    }
}
