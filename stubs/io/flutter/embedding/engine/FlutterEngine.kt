// Stand-in for the Flutter embedding's FlutterEngine: the plugin registry and the messenger that
// joins Dart to the platform channels. No Dart VM runs; calls from Dart come through send.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's, attaches no native engine.
 */
class FlutterEngine(context: Context) {
  val plugins = PluginRegistry()
  val dartExecutor = DartExecutor(BinaryMessenger())
}

class DartExecutor(val binaryMessenger: BinaryMessenger)
