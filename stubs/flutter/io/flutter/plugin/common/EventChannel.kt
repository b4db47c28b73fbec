// Stand-in for Flutter's EventChannel: Dart's "listen" and "cancel" reach the StreamHandler, and the
// sink sends each event to Dart's listener in-process.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(
        name, handler?.let { h ->
            BinaryMessenger.MessageHandler { call, reply ->
                when (call.method) {
                    "listen" -> h.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event)
                    })
                    "cancel" -> h.onCancel(call.arguments)
                    else -> return@MessageHandler reply.notImplemented()
                }
                reply.success(null)
            }
        })
}
