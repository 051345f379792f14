/* Stand-in for the Flutter engine (no registry here serves it): only the members this app calls, plus the host side that the example drives. */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Host side: keeps the reply to one call; "no reply" until the handler answers. */
    public static class Reply implements Result {
        private String text = "no reply";
        public Object value;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            text = "success: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error: " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            text = "notImplemented";
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
