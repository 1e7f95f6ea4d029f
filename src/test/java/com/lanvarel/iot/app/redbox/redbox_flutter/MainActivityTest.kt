/*
 * Both channels and their teardown through MainActivity as Robolectric builds it, with calls sent
 * on its engine's messenger as the Dart side sends them.
 */
package com.lanvarel.iot.app.redbox.redbox_flutter

import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.ShadowNsdNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly created and
     * resumed activity and engine.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    private val activity = controller.get()
    private val wifi = shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java))

    private fun lock(method: String) =
        DartCall(activity.flutterEngine.dartExecutor.binaryMessenger, MulticastLockHandler.CHANNEL, method)

    /**
     * A null serviceType sends the call with no arguments map at all, not a map holding null.
     */
    private fun probe(serviceType: String?, method: String = "probe") =
        DartCall(activity.flutterEngine.dartExecutor.binaryMessenger, NsdProbeHandler.CHANNEL, method, serviceType)

    /**
     * The shadow's services and failStart live in a companion object, so they would leak into the
     * next test if not cleared here.
     */
    @After
    fun clearNetwork() = ShadowNsdNetwork.clear()

    @Test
    fun reconfigureAndDestroyDisposeTheHandlers() {
        ShadowNsdNetwork.connectWifi(activity, true)
        assertEquals(listOf(true), lock("acquire").replies)
        val oldProbe = probe(TYPE)
        activity.configureFlutterEngine(activity.flutterEngine)
        assertEquals(0, wifi.activeLockCount)
        assertEquals(listOf(true), lock("acquire").replies)
        val newProbe = probe(TYPE)
        controller.pause().stop().destroy()
        assertEquals(0, wifi.activeLockCount)
        val nsd = Shadow.extract<ShadowNsdNetwork>(activity.getSystemService(NsdManager::class.java))
        assertEquals(null, nsd.getDiscoveryListeners(TYPE))
        // Idles past the timeout so that a timer left behind by the destroyed handler would show
        // up as a late reply.
        newProbe.runPastTimeout()
        assertEquals(emptyList<Any?>(), oldProbe.replies)
        assertEquals(emptyList<Any?>(), newProbe.replies)
    }

    /**
     * Two acquires leave one active lock, and the unknown method "hold" falls through to
     * notImplemented.
     */
    @Test
    fun multicastLockIsHeldOnceUntilReleased() {
        assertEquals(listOf(true), lock("acquire").replies)
        assertEquals(listOf(true), lock("acquire").replies)
        assertEquals(1, wifi.activeLockCount)
        assertEquals(listOf(true), lock("release").replies)
        assertEquals(0, wifi.activeLockCount)
        assertEquals(listOf(DartCall.NOT_IMPLEMENTED), lock("hold").replies)
    }

    @Test
    fun probeRepliesAfterTheTimeoutWithTheResolvedServicesOfItsType() {
        ShadowNsdNetwork.connectWifi(activity, true)
        ShadowNsdNetwork.put("kitchen", TYPE, listOf("192.0.2.10", "2001:db8::10"), mapOf("room" to "Küche", "paired" to null))
        ShadowNsdNetwork.put("printer", "_ipp._tcp", listOf("192.0.2.20"), mapOf("rp" to "ipp/print"))
        val call = probe(TYPE)
        // 7.9 s is just short of the 8 s timeout, so no reply may exist yet; runPastTimeout then
        // adds 9 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_900))
        assertEquals(emptyList<Any?>(), call.replies)
        call.runPastTimeout()
        // Only the first address is sent, a null TXT value comes back as "", and the printer of
        // another type is left out.
        val kitchen = mapOf("name" to "kitchen", "address" to "192.0.2.10", "txt" to mapOf("room" to "Küche", "paired" to ""))
        assertEquals(listOf(listOf(kitchen)), call.replies)
    }

    @Test
    fun probeRepliesAtOnceWithoutServiceTypeWifiOrStartedDiscovery() {
        assertEquals(listOf(null), probe(null).replies)
        ShadowNsdNetwork.connectWifi(activity, false)
        assertEquals(listOf(emptyList<Any?>()), probe(TYPE).replies)
        ShadowNsdNetwork.connectWifi(activity, true)
        ShadowNsdNetwork.failStart = true
        val failed = probe(TYPE)
        // The start failure only produces a reply once the main looper runs, so it is delivered
        // through that looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(emptyList<Any?>()), failed.replies)
        failed.runPastTimeout()
        // Still one reply after the timeout, so a failed start is answered once, not again when
        // the timer fires.
        assertEquals(1, failed.replies.size)
        assertEquals(listOf(DartCall.NOT_IMPLEMENTED), probe(TYPE, "scan").replies)
    }

    private companion object {
        const val TYPE = "_redbox._tcp"
    }
}
