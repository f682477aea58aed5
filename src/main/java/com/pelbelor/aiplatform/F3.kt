/*
 * a_2 implements FlutterPlugin with no members; GeneratedPluginRegistrant adds it.
 */
package com.pelbelor.aiplatform

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** Holds the app's own Flutter plugin, a_2, which registers with the others. */
class F3 {
  class a_2 : FlutterPlugin
}
