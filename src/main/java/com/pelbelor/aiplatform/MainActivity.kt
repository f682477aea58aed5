/*
 * Hosts the Flutter UI and chooses which plugins the engine gets from a stored privacy consent
 * flag. Before consent, configureFlutterEngine adds a fixed set of plugins one by one; after
 * consent, or when Dart calls registerDeferredPlugins over the privacy channel, the generated
 * registrant registers them all. pluginsRegistered stops that full registration from running twice
 * on one activity instance. onCreate runs the integrity checks after the superclass setup.
 */
package com.pelbelor.aiplatform

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncherPlugin

class MainActivity : FlutterActivity() {
  @JvmField
  var pluginsRegistered = false
  
  fun isPrivacyPolicyAccepted(): Boolean {
    // Reads the file and the prefixed key that the shared_preferences plugin uses on Android; an
    // absent key means not accepted.
    val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
    return prefs.getBoolean("flutter.privacy_policy_accepted", false)
  }
  
  fun registerFallbackPlugins(flutterEngine: FlutterEngine) {
    val plugins = flutterEngine.plugins
    // Each add is wrapped on its own so one failing plugin does not stop the rest.
    try {
      plugins.add(SharedPreferencesPlugin())
    } catch (e: Exception) {
    }
    try {
      plugins.add(F3.a_2())
    } catch (e: Exception) {
    }
    try {
      plugins.add(FlutterAndroidLifecyclePlugin())
    } catch (e: Exception) {
    }
    try {
      plugins.add(UrlLauncherPlugin())
    } catch (e: Exception) {
    }
  }

  fun registerDeferredPlugins(flutterEngine: FlutterEngine) {
    // Skips the call when consent was already given at startup or the channel has been called
    // before.
    if (pluginsRegistered) {
      return
    }
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    pluginsRegistered = true
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    if (isPrivacyPolicyAccepted()) {
      GeneratedPluginRegistrant.registerWith(flutterEngine)
      pluginsRegistered = true
    } else {
      registerFallbackPlugins(flutterEngine)
    }
    
    // The reply is true whether or not registration had already happened; any other method name
    // gets notImplemented.
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelbelor.aiplatform/privacy").setMethodCallHandler { call, result ->
      when (call.method) {
        "registerDeferredPlugins" -> {
          registerDeferredPlugins(flutterEngine)
          result.success(true)
        }
        else -> {
          result.notImplemented()
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // super.onCreate has already configured the engine when these checks start, and a failed check
    // ends the process.
    AppIntegrityGuard.enforce(this)
  }
}
