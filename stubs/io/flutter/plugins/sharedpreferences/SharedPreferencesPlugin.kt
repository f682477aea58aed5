// Stand-in for the Flutter plugin shared_preferences: registration alone, no platform work.
package io.flutter.plugins.sharedpreferences

import io.flutter.embedding.engine.plugins.FlutterPlugin

class SharedPreferencesPlugin : FlutterPlugin
