package com.peltafen.common.http;

import android.content.pm.ApplicationInfo;

import com.peltafen.common.GlobalApplication;
import com.peltafen.common.config.UrlConstants;
import com.peltafen.common.http.module.INetExternalParams;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * What the app's HTTP client is built from: the base URL (the {@link UrlConstants#domain} setting),
 * whether the build is a release (not debuggable), and the interceptors the app adds to the two
 * lists before the client is first built.
 */
public class MPMNetWork {

    private static final MPMNetWork INSTANCE = new MPMNetWork();

    private final List<Interceptor> interceptors = new ArrayList<>();
    private final List<Interceptor> networkInterceptors = new ArrayList<>();
    private final INetExternalParams externalParams = new INetExternalParams() {
        @Override
        public boolean isRelease() {
            return (GlobalApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        }

        @Override
        public String baseUrl() {
            return UrlConstants.domain;
        }
    };

    public static MPMNetWork get() {
        return INSTANCE;
    }

    public INetExternalParams externalParams() {
        return externalParams;
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    public List<Interceptor> networkInterceptors() {
        return networkInterceptors;
    }
}
