package com.peltafen.common.config;

/**
 * Server addresses and the app's version. The backend address is a setting: it defaults to
 * http://127.0.0.1:8080/ and is read once from the system property {@code simple_order.server};
 * the other addresses start from it, and all of them may be reassigned at run time.
 */
public class UrlConstants {

    public static String domain = System.getProperty("simple_order.server", "http://127.0.0.1:8080/");
    public static String imgDomain = domain;
    public static String API_SERVER_URL_H5 = domain;
    public static String API_SERVER_IM = domain;
    public static String API_SERVER_SOCKET = domain.replaceFirst("^http", "ws");

    public static boolean isLogin;

    public static String VERSION_NAME = "1.0.0";
    public static int VERSION_CODE = 1;
}
