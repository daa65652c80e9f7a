package com.peltafen.common.config;

import android.content.Intent;

import com.peltafen.common.GlobalApplication;

public class AppConfig {

    /** Sends the intent as a broadcast from the application context. */
    public static void sendBroadcast(Intent intent) {
        GlobalApplication.getContext().sendBroadcast(intent);
    }
}
