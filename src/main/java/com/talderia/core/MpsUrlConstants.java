/*
 * Holds app-wide URL settings and an AES key as non-final public static strings; the three server
 * URLs each read the simple_order.server system property once, at class initialization, so setting
 * it later has no effect.
 */
package com.talderia.core;

import com.peltafen.common.config.UrlConstants;

public class MpsUrlConstants extends UrlConstants {
    //AES
    static public String AES_KEY = "YOUR_AES_KEY";

    // Backend base URLs: the system property simple_order.server, else this machine.
    public static String API_SERVER_URL_H5_SPECIAL = System.getProperty("simple_order.server", "http://127.0.0.1:8080/");
    public static String API_SIMPLE_URL_H5_SHARE = System.getProperty("simple_order.server", "http://127.0.0.1:8080/");//分享域名

    public static String API_SERVER_DOMAIN = System.getProperty("simple_order.server", "http://127.0.0.1:8080/");

    public static String URL_UUID = "";

    public static String HOST_SEARCH_URL = "";

}
