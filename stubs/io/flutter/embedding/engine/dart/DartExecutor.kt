// Stand-in for Flutter's Dart executor: it holds the messenger that the Dart side sends on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
