// Stand-in for the Flutter plugin flutter_plugin_android_lifecycle: registration alone, no platform work.
package io.flutter.plugins.flutter_plugin_android_lifecycle

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterAndroidLifecyclePlugin : FlutterPlugin
