/*
 * Stand-in for the iFlytek SparkChain SDK (not served here): the SDK entry. Init checks that the app id,
 * key and secret are all given (0 = done, -1 = incomplete); there is no iFlytek server to check them with.
 */
package com.iflytek.sparkchain.core;

import android.content.Context;
import android.text.TextUtils;

public class SparkChain {

    private static final SparkChain INSTANCE = new SparkChain();

    public static SparkChain getInst() {
        return INSTANCE;
    }

    public int init(Context context, SparkChainConfig config) {
        if (TextUtils.isEmpty(config.appID) || TextUtils.isEmpty(config.apiKey) || TextUtils.isEmpty(config.apiSecret)) {
            return -1;
        }
        return 0;
    }
}
