// Stand-in for the Flutter plugin url_launcher: registration alone, no platform work.
package io.flutter.plugins.urllauncher

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UrlLauncherPlugin : FlutterPlugin
