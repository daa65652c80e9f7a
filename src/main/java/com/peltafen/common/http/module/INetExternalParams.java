package com.peltafen.common.http.module;

/** What the network layer takes from the app: whether this is a release build, and the base URL. */
public interface INetExternalParams {

    boolean isRelease();

    String baseUrl();
}
