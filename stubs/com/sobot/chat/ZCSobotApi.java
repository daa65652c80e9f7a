/*
 * Stand-in for the Sobot customer-service SDK (not served here): no customer-service user is ever signed
 * in here, so signing the current one out has nothing to do.
 */
package com.sobot.chat;

import android.content.Context;

public class ZCSobotApi {

    public static void outCurrentUserZCLibInfo(Context context) {
    }
}
