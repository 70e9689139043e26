// Stand-in for Flutter's platform channels (BinaryMessenger, MethodCall, MethodChannel,
// EventChannel), which no registry here serves. There is no engine and no codec: the messenger hands
// each message and its reply object as they are to the handler set for the channel's name, so that a
// host can call the plugin and listen to it by channel name. Only the members that TelmeLinPlugin and
// its host use.
package io.flutter.plugin.common

class BinaryMessenger {
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: Any?)
    }

    private val handlers = mutableMapOf<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Hands [message] to the handler of [channel]
     * @return false when no handler is set for it
     */
    fun send(channel: String, message: Any?, reply: Any?): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMessage(message, reply)
        return true
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * The argument stored under [key] when the arguments are a map, else null
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.MessageHandler { message, reply -> it.onMethodCall(message as MethodCall, reply as Result) }
        })
    }

    /**
     * The app's side: calls [method]; with no handler on this channel the call is not implemented
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        if (!messenger.send(name, MethodCall(method, arguments), callback)) callback.notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.MessageHandler { message, reply ->
                val call = message as MethodCall
                if (call.method == "listen") it.onListen(call.arguments, reply as EventSink) else it.onCancel(call.arguments)
            }
        })
    }

    /**
     * The app's side: [events] receives the stream until [cancel]
     */
    fun listen(arguments: Any?, events: EventSink) = messenger.send(name, MethodCall("listen", arguments), events)

    fun cancel(arguments: Any?) = messenger.send(name, MethodCall("cancel", arguments), null)
}
