/*
 * Stand-in for the Alibaba HttpDNS SDK (not served here): the addresses found for a host. The system
 * resolver reports no TTL (0 here), and results are fresh, never read from a local database.
 */
package com.alibaba.sdk.android.httpdns;

public class HTTPDNSResult {

    private final String[] ips;
    private final String[] ipv6s;

    HTTPDNSResult(String[] ips, String[] ipv6s) {
        this.ips = ips;
        this.ipv6s = ipv6s;
    }

    public String[] getIps() {
        return ips;
    }

    public String[] getIpv6s() {
        return ipv6s;
    }

    public int getTtl() {
        return 0;
    }

    public boolean isExpired() {
        return false;
    }

    public boolean isFromDB() {
        return false;
    }
}
