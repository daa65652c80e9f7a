/*
 * Collects the string codes the backend returns in a response body's status or code field. Values
 * are compared with equals as strings, so "401" here is a body status, not the HTTP status line.
 * In the shown code TokenInterceptor uses 200, 401, 402, 50003, A0327 and A0802 to drive forced
 * update, token refresh and logout.
 */
package com.talderia.core.base;

public class ErrorCode {

    public static final String HTTP_SERVICE_FAIL = "400";//服务器错误或者token过期

    /**
     * A refresh-token response must carry this status before the new token pair is saved.
     */
    public static final String HTTP_STATE_OK = "200";//OK

    /**
     * When the body status equals this or 402, TokenInterceptor logs the user out on the UI
     * thread, unless the code is A0327.
     */
    public static final String HTTP_STATE_LOGIN_FAIL = "50003";//未登录或者账号在其他设备登录了

    /**
     * A body status of 401 makes TokenInterceptor refresh the token and, on success, send the
     * request once more.
     */
    public static final String HTTP_STATE_TOKEN_FAIL = "401";

    public static final String HTTP_STATE_REFRESHTOKEN_FAIL = "402";//refreshToken无效

    public static final String HTTP_STATE_COMING_FAIL = "403";//服务器关闭

    public static final String HTTP_HX_LOSE = "790001";//环形标签绑定重复

    public static final String HTTP_HX_ALREADY_LOSE = "790002";//硬件标签已添加
    public static final String HTTP_ALLOT_SAVE_LOSE = "790100";//全永久码分配库存不足
    public static final String HTTP_PRINT_002 = "900002";//纸张过期提示

    public static final String HTTP_ERROR_A01120 = "A01120";
    public static final String HTTP_ERROR_AO1121 = "A01121";

    public static final String HTTP_ERROR_790004 = "790004";//delete
    public static final String HTTP_ERROR_790005 = "790005";//recover
    public static final String HTTP_ERROR_790006 = "790006";//编码已添加商品
    public static final String HTTP_ERROR_790007 = "790007";

    public static final String HTTP_ERROR_790014 = "790014";
    public static final String HTTP_ERROR_790015 = "790015";
    public static final String HTTP_ERROR_790016 = "790016";

    public static final String HTTP_ERROR_790026 = "790026";

    public static final String HTTP_ERROR_790029 = "790029";

    public static final String HTTP_ERROR_790031 = "790031";

    public static final String HTTP_ERROR_790033 = "790033";
    public static final String HTTP_ERROR_790034 = "790034";
    public static final String HTTP_ERROR_790061 = "790061";
    public static final String HTTP_ERROR_790066 = "790066";
    public static final String HTTP_ERROR_790081 = "790081";
    public static final String HTTP_ERROR_790085 = "790085";
    public static final String HTTP_ERROR_790086 = "790086";
    public static final String HTTP_ERROR_790090 = "790090";
    public static final String HTTP_ERROR_790091 = "790091";
    public static final String HTTP_ERROR_790092 = "790092";
    public static final String HTTP_ERROR_790093 = "790093";
    public static final String HTTP_ERROR_790101 = "790101";
    public static final String HTTP_ERROR_790102 = "790102";
    public static final String HTTP_ERROR_7900103 = "7900103";
    public static final String HTTP_ERROR_7900105 = "7900105";

    public static final String HTTP_ERROR_900013 = "900013";

    public static final String HTTP_ERROR_900014 = "900014";

    public static final String HTTP_ERROR_900015 = "900015";

    //付款确认
    public static final String HTTP_ERROR_900016 = "900016";
    public static final String HTTP_ERROR_900101 = "900101";
    public static final String HTTP_ERROR_800001 = "800001";

    public static final String HTTP_ERROR_A0118 = "A0118";//该用户手机号已存在，请更换手机号重试
    public static final String HTTP_ERROR_A0119 = "A0119";//该用户名已存在，请更换用户名重试
    /**
     * Compared with the body's code field; it is checked before every status branch, so a forced
     * update wins over token handling.
     */
    public static final String HTTP_ERROR_A0802 = "A0802";//不允许登录（强制更新）

    /**
     * Only consulted inside the 50003/402 branch, where it posts EventNeedRefreshResource instead
     * of logging out.
     */
    public static final String HTTP_ERROR_A0327 = "A0327";//token过期刷新 请求参数非法
    public static final String HTTP_ERROR_GBC001="GBC001";
    public static final String HTTP_ERROR_G00014="G00014";
    public static final String HTTP_UPDATE = "999";//版本更新

    public static final String HTTP_ERROR_A01122 = "A01122";//分享码已赠送完毕，请刷新后再试
}
