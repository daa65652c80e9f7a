/* Stand-in for the Alibaba HttpDNS SDK (not served here): says which hosts the service must not resolve. */
package com.alibaba.sdk.android.httpdns;

public interface NotUseHttpDnsFilter {
    boolean notUseHttpDns(String host);
}
