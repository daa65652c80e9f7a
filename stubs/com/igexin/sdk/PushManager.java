/*
 * Stand-in for the Getui push SDK (not served here): the client id is made on this device, alias and tags are
 * kept in memory. Once the SDK is initialised and the service class is registered, the client id, and then each
 * message pushed to it through GetuiCloud, reach the GTIntentService by startService, when the manifest declares
 * that service.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private Class<? extends GTIntentService> serviceClass;
    private String alias;
    private Tag[] tags = new Tag[0];

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        GetuiCloud.connect(clientId, payload -> main.post(() ->
                deliver(app, new Intent().putExtra(GTIntentService.EXTRA_PAYLOAD, payload))));
        deliverClientId(context);
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        serviceClass = service;
        deliverClientId(context);
    }

    private void deliverClientId(Context context) {
        if (clientId != null) {
            deliver(context, new Intent().putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
        }
    }

    private void deliver(Context context, Intent extras) {
        if (serviceClass == null) {
            return;
        }
        Intent intent = new Intent(context, serviceClass).putExtras(extras);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            Log.e(GTIntentService.TAG, serviceClass.getName() + " is not declared in the manifest");
            return;
        }
        context.startService(intent);
    }

    public boolean bindAlias(Context context, String alias, String sn) {
        this.alias = alias;
        return true;
    }

    /** isSeft: unbind on this device only; there is only this device here. */
    public boolean unBindAlias(Context context, String alias, boolean isSeft) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        return true;
    }

    /** Replaces the tags of this client; 0 means done. */
    public int setTag(Context context, Tag[] tags, String sn) {
        this.tags = tags.clone();
        return 0;
    }
}
