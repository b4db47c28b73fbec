// Stand-in for Flutter's MethodChannel: Dart's calls on the channel reach the handler in-process.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(
        name, handler?.let { h -> BinaryMessenger.MessageHandler { call, reply -> h.onMethodCall(call, reply) } })
}
