/*
 * Stand-in for the Alibaba TLog SDK (not served here): log lines go to android.util.Log as "module: msg"
 * under the given tag. There is no log server, so an upload request is only logged.
 */
package com.alibaba.ha.adapter.service.tlog;

import android.util.Log;

public class TLogService {

    public static void logd(String module, String tag, String msg) {
        Log.d(tag, module + ": " + msg);
    }

    public static void logi(String module, String tag, String msg) {
        Log.i(tag, module + ": " + msg);
    }

    public static void loge(String module, String tag, String msg) {
        Log.e(tag, module + ": " + msg);
    }

    public static void positiveUploadTlog(String comment) {
        Log.i("TLog", "upload requested, no log server: " + comment);
    }
}
