// Stand-in for the Flutter embedding's FlutterPlugin and the engine's plugin registry.
package io.flutter.embedding.engine.plugins

/**
 * Empty; Flutter's declares onAttachedToEngine and onDetachedFromEngine.
 */
interface FlutterPlugin

class PluginRegistry {
  private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

  // As in Flutter, a second plugin of a class already registered is skipped.
  fun add(plugin: FlutterPlugin) {
    plugins.putIfAbsent(plugin.javaClass, plugin)
  }

  fun has(pluginClass: Class<out FlutterPlugin>): Boolean = pluginClass in plugins
}
