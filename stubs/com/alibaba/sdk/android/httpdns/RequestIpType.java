/* Stand-in for the Alibaba HttpDNS SDK (not served here): which address families to ask for; auto takes what the resolver gives. */
package com.alibaba.sdk.android.httpdns;

public enum RequestIpType {
    auto
}
