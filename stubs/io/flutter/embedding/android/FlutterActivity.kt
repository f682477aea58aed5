// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: onCreate
// makes the engine and hands it to configureFlutterEngine, as Flutter's does. No Dart runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  /**
   * Empty here; Flutter's default registers the generated plugins.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    configureFlutterEngine(FlutterEngine(this))
  }
}
