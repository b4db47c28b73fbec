// Stand-in for the Flutter engine's BinaryMessenger (no registry serves Flutter): messages pass
// in-process as objects, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** What the Android side registers for a channel: it gets Dart's call and answers through reply. */
    fun interface MessageHandler {
        fun onMessage(message: MethodCall, reply: MethodChannel.Result)
    }

    fun setMessageHandler(channel: String, handler: MessageHandler?)

    /** Sends a message from the Android side to Dart's listener of that channel. */
    fun send(channel: String, message: Any?)
}
