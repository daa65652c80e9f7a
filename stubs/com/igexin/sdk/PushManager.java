/*
 * Stand-in for the Getui push SDK (not served here): there is no push server, so the client id is made
 * on this device, alias and tags are kept in memory, and the client id reaches the registered
 * GTIntentService through an Intent once the SDK is initialised and the service class is registered.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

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
        deliverClientId(context);
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        serviceClass = service;
        deliverClientId(context);
    }

    private void deliverClientId(Context context) {
        if (clientId == null || serviceClass == null) {
            return;
        }
        context.startService(new Intent(context, serviceClass).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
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
