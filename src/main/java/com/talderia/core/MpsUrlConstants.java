package com.talderia.core;

import com.peltafen.common.config.UrlConstants;

public class MpsUrlConstants extends UrlConstants {
    //AES
    static public String AES_KEY = "YOUR_AES_KEY";

    public static String API_SERVER_URL_H5_SPECIAL;
    public static String API_SIMPLE_URL_H5_SHARE;//分享域名

    public static String API_SERVER_DOMAIN;

    public static String URL_UUID = "";

    /**
     * Host that TokenInterceptor uses for appVersions/getUrlByUuid requests instead of domain.
     */
    public static String HOST_SEARCH_URL = "";

}
