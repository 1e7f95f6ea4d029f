/*
 * Wires two method-channel handlers into the Flutter engine when it is configured and tears them
 * down when the activity is destroyed. Each reconfiguration disposes the previous handler before a
 * fresh one registers, so no old lock or pending probe timer outlives it.
 */
package com.lanvarel.iot.app.redbox.redbox_flutter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {
    private var multicastLockHandler: MulticastLockHandler? = null
    private var nsdProbeHandler: NsdProbeHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        multicastLockHandler?.dispose()
        multicastLockHandler = MulticastLockHandler(this, flutterEngine.dartExecutor.binaryMessenger).also {
            it.register()
        }
        nsdProbeHandler?.dispose()
        nsdProbeHandler = NsdProbeHandler(this, flutterEngine.dartExecutor.binaryMessenger).also {
            it.register()
        }
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy drops the multicast lock and cancels pending probe
        // timers.
        multicastLockHandler?.dispose()
        multicastLockHandler = null
        nsdProbeHandler?.dispose()
        nsdProbeHandler = null
        super.onDestroy()
    }
}
