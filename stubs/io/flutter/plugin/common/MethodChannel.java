/*
 * Stand-in for the Flutter embedding (not served here): a named channel on a BinaryMessenger. Its handler
 * gets the calls the messenger delivers; invokeMethod is recorded by the messenger.
 */
package io.flutter.plugin.common;

public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        /** A failed call; there is no Dart side here to hand it to. */
        default void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        void notImplemented();
    }
}
