/*
 * Stand-in for the Flutter embedding's DartExecutor, which no registry serves: it only holds the
 * engine's BinaryMessenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
