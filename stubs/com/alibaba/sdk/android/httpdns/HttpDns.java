/*
 * Stand-in for the Alibaba HttpDNS SDK (not served here): there is no HttpDNS server, so each account's
 * service resolves hosts through the system resolver (InetAddress).
 */
package com.alibaba.sdk.android.httpdns;

import java.util.HashMap;
import java.util.Map;

public class HttpDns {

    private static final Map<String, HttpDnsService> SERVICES = new HashMap<>();

    public static synchronized void init(String accountId, InitConfig config) {
        SERVICES.put(accountId, new HttpDnsService(config));
    }

    public static synchronized HttpDnsService getService(String accountId) {
        return SERVICES.get(accountId);
    }
}
