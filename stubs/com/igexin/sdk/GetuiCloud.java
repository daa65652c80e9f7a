/*
 * Part of the Getui push stand-in (not served here): Getui's push cloud, which carries a backend's transparent
 * message to the device that holds a client id. The devices are in this process: PushManager connects its client
 * id here once initialised. Plain Java, so a backend can push without Android.
 */
package com.igexin.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class GetuiCloud {

    private static final Map<String, Consumer<byte[]>> devices = new ConcurrentHashMap<>();

    private GetuiCloud() {
    }

    static void connect(String clientId, Consumer<byte[]> device) {
        devices.put(clientId, device);
    }

    /** Sends the payload to the device holding the client id; false when none is online. */
    public static boolean push(String clientId, byte[] payload) {
        Consumer<byte[]> device = devices.get(clientId);
        if (device == null) return false;
        device.accept(payload);
        return true;
    }
}
