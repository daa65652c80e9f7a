/*
 * Stand-in for the Alibaba HttpDNS SDK (not served here): the service settings. With the system
 * resolver doing the work, only the filter has an effect; region, key, HTTPS, timeout and cache settings
 * concern the HttpDNS server and are accepted without effect.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public class InitConfig {

    final NotUseHttpDnsFilter filter;

    private InitConfig(Builder builder) {
        filter = builder.filter;
    }

    public static class Builder {

        private NotUseHttpDnsFilter filter;

        public Builder setRegion(Region region) {
            return this;
        }

        public Builder setContext(Context context) {
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            return this;
        }

        public Builder setEnableHttps(boolean enableHttps) {
            return this;
        }

        public Builder setTimeoutMillis(int timeoutMillis) {
            return this;
        }

        public Builder setEnableCacheIp(boolean enableCacheIp, long expireMillis) {
            return this;
        }

        public Builder setEnableExpiredIp(boolean enableExpiredIp) {
            return this;
        }

        public Builder setNotUseHttpDnsFilter(NotUseHttpDnsFilter filter) {
            this.filter = filter;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
