/*
 * Adds the lifecycle, a_2, shared preferences and URL launcher plugins to one engine's registry,
 * in that order, each under its own try.
 */
package io.flutter.plugins

import com.pelbelor.aiplatform.F3
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncherPlugin

/**
 * Registers every plugin of the app, as Flutter's tool generates it. Each plugin has its own try,
 * so one failed add does not stop the rest.
 */
object GeneratedPluginRegistrant {
  @JvmStatic
  fun registerWith(flutterEngine: FlutterEngine) {
    val plugins = flutterEngine.plugins
    // A thrown exception is dropped with nothing logged, and that plugin stays unregistered.
    try {
      plugins.add(FlutterAndroidLifecyclePlugin())
    } catch (e: Exception) {
    }
    try {
      plugins.add(F3.a_2())
    } catch (e: Exception) {
    }
    try {
      plugins.add(SharedPreferencesPlugin())
    } catch (e: Exception) {
    }
    try {
      plugins.add(UrlLauncherPlugin())
    } catch (e: Exception) {
    }
  }
}
