/*
 * Tests MainActivity's plugin registration against the stub engine. Consent is the
 * flutter.privacy_policy_accepted flag in FlutterSharedPreferences. With consent,
 * configureFlutterEngine sets pluginsRegistered; without it, the flag stays false, though every
 * plugin is still present. The privacy channel's registerDeferredPlugins sets the flag, answers
 * true and may be called again.
 */
package com.pelbelor.aiplatform

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncherPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun giveConsent() {
    // commit writes before returning, so the activity built next reads the consent.
    RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
      .edit().putBoolean("flutter.privacy_policy_accepted", true).commit()
  }

  // Behind the integrity guard: the activity is built but not created, and gets its engine as
  // FlutterActivity.onCreate hands it on.
  private fun configuredActivity(): Pair<MainActivity, FlutterEngine> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).get()
    val engine = FlutterEngine(activity)
    activity.configureFlutterEngine(engine)
    return activity to engine
  }

  private fun assertEveryPlugin(engine: FlutterEngine) {
    for (plugin in listOf(SharedPreferencesPlugin::class.java, F3.a_2::class.java,
        FlutterAndroidLifecyclePlugin::class.java, UrlLauncherPlugin::class.java)) {
      // plugin.name in the message names the missing class.
      assertTrue(plugin.name, engine.plugins.has(plugin))
    }
  }

  private fun callFromDart(engine: FlutterEngine, method: String): Any? {
    var answer: Any? = null
    // The stub messenger calls the handler before send returns, so answer is set in time; it stays
    // null if nothing answers.
    engine.dartExecutor.binaryMessenger.send("com.pelbelor.aiplatform/privacy", MethodCall(method),
      object : MethodChannel.Result {
        override fun success(result: Any?) {
          answer = result
        }

        override fun notImplemented() {
          answer = "notImplemented"
        }
      })
    return answer
  }

  @Test
  fun startRegistersPluginsThenGuardRefusesUnsignedBuild() {
    giveConsent()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    // create runs onCreate, where the guard aborts this unsigned test build.
    assertAborts { controller.create() }
    // This is read after the abort, so registration must happen before the guard stops creation.
    assertTrue(controller.get().pluginsRegistered)
  }

  @Test
  fun consentDecidesBetweenFallbackAndGeneratedPlugins() {
    // No consent is stored yet, as Robolectric gives each test a fresh application.
    val (withoutConsent, fallbackEngine) = configuredActivity()
    assertFalse(withoutConsent.pluginsRegistered)
    assertEveryPlugin(fallbackEngine)

    giveConsent()
    val (withConsent, engine) = configuredActivity()
    assertTrue(withConsent.pluginsRegistered)
    assertEveryPlugin(engine)
  }

  @Test
  fun privacyChannelRegistersDeferredPluginsOnce() {
    val (activity, engine) = configuredActivity()
    assertEquals(true, callFromDart(engine, "registerDeferredPlugins"))
    assertTrue(activity.pluginsRegistered)
    // A repeated call still answers true and leaves the flag set.
    assertEquals(true, callFromDart(engine, "registerDeferredPlugins"))
    // A method the channel does not handle answers notImplemented.
    assertEquals("notImplemented", callFromDart(engine, "openPrivacyPolicy"))
  }
}
