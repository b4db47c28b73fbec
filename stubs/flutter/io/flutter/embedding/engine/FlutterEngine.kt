// Stand-in for the Flutter engine: it runs no Dart. Its executor is the messenger, and also lets
// the start example and the tests do Dart's part (call methods, listen to event channels).
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor : BinaryMessenger {
        private val handlers = HashMap<String, BinaryMessenger.MessageHandler>()
        private val listeners = HashMap<String, (Any?) -> Unit>()
        val binaryMessenger: BinaryMessenger get() = this

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, message: Any?) {
            listeners[channel]?.invoke(message)
        }

        /** Dart's side: invokeMethod on a method channel. A channel with no handler answers notImplemented. */
        fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
            handlers[channel]?.onMessage(MethodCall(method, arguments), result) ?: result.notImplemented()

        /** Dart's side: listens to an event channel (onEvent null cancels). */
        fun listen(channel: String, onEvent: ((Any?) -> Unit)?, result: MethodChannel.Result) {
            if (onEvent == null) listeners.remove(channel) else listeners[channel] = onEvent
            invokeMethod(channel, if (onEvent == null) "cancel" else "listen", null, result)
        }
    }
}
