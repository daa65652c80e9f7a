/* Stand-in for the Alibaba HttpDNS SDK (not served here): the server region (no server here). */
package com.alibaba.sdk.android.httpdns;

public enum Region {
    DEFAULT
}
