/*
 * Stand-in for the Alibaba HttpDNS SDK (not served here): resolves through the system resolver
 * (InetAddress). Hosts the filter excludes, or that do not resolve, give an empty result.
 */
package com.alibaba.sdk.android.httpdns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HttpDnsService {

    private final InitConfig config;
    private final String sessionId = UUID.randomUUID().toString();

    HttpDnsService(InitConfig config) {
        this.config = config;
    }

    public HTTPDNSResult getHttpDnsResultForHostSync(String host, RequestIpType type) {
        List<String> v4 = new ArrayList<>();
        List<String> v6 = new ArrayList<>();
        if (config.filter == null || !config.filter.notUseHttpDns(host)) {
            try {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    (address instanceof Inet4Address ? v4 : v6).add(address.getHostAddress());
                }
            } catch (UnknownHostException e) {
                // nothing resolved: empty result
            }
        }
        return new HTTPDNSResult(v4.toArray(new String[0]), v6.toArray(new String[0]));
    }

    public String getSessionId() {
        return sessionId;
    }

    /** Resolves the hosts in the background, so the system resolver has them cached. */
    public void setPreResolveHosts(ArrayList<String> hosts) {
        List<String> copy = new ArrayList<>(hosts);
        new Thread(() -> {
            for (String host : copy) {
                getHttpDnsResultForHostSync(host, RequestIpType.auto);
            }
        }, "httpdns-preresolve").start();
    }
}
