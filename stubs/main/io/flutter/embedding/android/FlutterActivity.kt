/*
 * Stand-in for the Flutter embedding's FlutterActivity, which no registry serves: an Activity that
 * creates its FlutterEngine when it is created and hands it to configureFlutterEngine, as the real
 * host does. The engine stays reachable for whoever plays the Dart side.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit
}
