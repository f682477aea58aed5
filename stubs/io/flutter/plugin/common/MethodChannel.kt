// Stand-in for the Flutter embedding's platform channels: a MethodChannel sets its handler on the
// messenger, and the Dart side's send reaches it; a channel with no handler answers notImplemented.
// Calls pass as objects, with no codec.
package io.flutter.plugin.common

class MethodCall(val method: String)

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Flutter's Result also has error(errorCode, errorMessage, errorDetails); this one lacks it.
   */
  interface Result {
    fun success(result: Any?)

    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.setMethodCallHandler(name, handler)
  }
}
