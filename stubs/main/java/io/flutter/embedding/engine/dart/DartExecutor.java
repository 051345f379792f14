/* Stand-in for the Flutter engine (no registry here serves it): only the members this app calls, plus the host side that the example drives. */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Routes the Dart side's method calls to the handler registered for each channel. */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Host side: sends a call on a channel; the reply arrives in the returned result. */
    public MethodChannel.Reply invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.Reply reply = new MethodChannel.Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }
}
