/*
 * Rewrites every request to the configured backend host with the app's identity and auth headers,
 * then inspects the JSON body of the response before handing it on. A body code of A0802 triggers
 * a forced update, a status of 401 triggers a synchronized token refresh followed by one resend,
 * and a status of 50003 or 402 either posts a refresh event or logs the user out. Network failures
 * are reported through SendMsgDingUtil and rethrown unchanged.
 */
package com.talderia.core.base;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.peltafen.common.http.HttpPrint;
import com.peltafen.common.http.RequestErrorUtil;
import com.peltafen.utils.utils.ThreadUtils;
import com.talderia.core.MpsUrlConstants;
import com.talderia.core.constants.Constants;
import com.talderia.core.data.EventNeedRefreshResource;
import com.talderia.core.httpdns.HttpDnsManager;
import com.talderia.core.update.ForcedUpdateHandler;
import com.talderia.core.utils.JumpUtil;
import com.talderia.core.utils.MUserManager;
import com.talderia.core.utils.crash.SendMsgDingUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = retryRequest(chain);
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(UTF8);
        }

        // Reads a clone so the buffered bytes stay unread for the caller; the charset is UTF-8
        // unless the content type names another.
        String bodyStr = buffer.clone().readString(charset);
        HttpPSResponse httpResponse = parseJson(bodyStr);
        if (httpResponse != null) {
            String status = httpResponse.getStatus();
            if (ErrorCode.HTTP_ERROR_A0802.equals(httpResponse.getCode())) {
                ForcedUpdateHandler.needForcedUpdate(httpResponse.getMessage());
            } else if (ErrorCode.HTTP_STATE_TOKEN_FAIL.equals(status)) {
                // Only one resend: the second response is returned as is, even if it still carries
                // 401.
                boolean tokenBool = getNewToken();
                if(tokenBool){
                    // The old body is closed before the new call so its connection is released.
                    response.body().close();
                    response = retryRequest(chain);
                }
            }else if (ErrorCode.HTTP_STATE_LOGIN_FAIL.equals(status) || ErrorCode.HTTP_STATE_REFRESHTOKEN_FAIL.equals(status)) {
                // The event post or login jump is deferred to the UI thread, while the response is
                // still returned immediately.
                ThreadUtils.runOnUiThread(() -> {
                    if (ErrorCode.HTTP_ERROR_A0327.equals(httpResponse.getCode())) {
                        EventBus.getDefault().post(new EventNeedRefreshResource());
                    } else {
                        MUserManager.saveHouseStatus(false);
                        MUserManager.setLogin(false);
                        JumpUtil.jumpLoginWithTokenInvalid();
                    }
                });
            }
        }
        return response;
    }

    private Response retryRequest(Chain chain) throws IOException {
        String url = MpsUrlConstants.domain;
        Request request = chain.request();

        // Requests whose URL contains appVersions/getUrlByUuid go to HOST_SEARCH_URL; all others
        // go to the inherited domain, unless the url_name header below says im.
        HttpUrl httpUrl = HttpUrl.parse(request.url().toString().contains("appVersions/getUrlByUuid") ? MpsUrlConstants.HOST_SEARCH_URL : url);
        Request.Builder builder = request.newBuilder();

        List<String> headerValues = request.headers("url_name");
        if (headerValues != null && headerValues.size() > 0) {
            String dominName = headerValues.get(0);
            if ("im".equals(dominName)) { // 处理图片上传
                httpUrl = HttpUrl.parse(MpsUrlConstants.API_SERVER_IM);
            }

        }

        // Only scheme, host and port are replaced; the original path and query stay, so the same
        // service interface can reach either host.
        HttpUrl newHttpUrl = request.url().newBuilder().scheme(httpUrl.scheme())
                .host(httpUrl.host()).port(httpUrl.port()).build();
        /**
         * 添加请求标识id
         */
        String requestId = MUserManager.getPhoneNumber() + "_" + System.currentTimeMillis();
        // header replaces any value already set under the same name; the same request_id also
        // appears in the failure report below.
        builder.header("appVersion", String.valueOf(MpsUrlConstants.VERSION_NAME))
                .header("platform", MUserManager.isHouseStatus() ? "APP_HOUSEKEEPER" : "APP_ANDROID")
                .header("internalAuth", "111")
                .header("appCode", "saas_simple")
                .header("terminalSource", "11")
                .header("request_id", requestId)
                .header("tenantType", MUserManager.getTenantType())
                .header("Authorization", MUserManager.getToken());

        builder.url(newHttpUrl);
        try {
            return chain.proceed(builder.build());
        } catch (IOException e) {
            // The transformed exception only supplies the text and class name for the report; the
            // original IOException is rethrown so OkHttp and callers see it unchanged.
            Throwable transformException = RequestErrorUtil.transformException(e);
            String printRequestFailMessage = transformException.getMessage();
            String printRequestHead = new HttpPrint().printRequestHead(request);
            String exceptionName = transformException.getClass().getSimpleName();
            System.out.println(exceptionName);
            String txt = "--->" + "请求失败！！--------->\n" + "requestId:" + requestId + "\n" + printRequestFailMessage + "\n" + printRequestHead;
            SendMsgDingUtil.INSTANCE.sendNewMsg("请求异常", "非业务问题", txt, exceptionName);
            throw e;
        }
    }

    /**
     * Example: form fields a=1 and b=2 give "a=1&b=2&", with a trailing ampersand; any non-form
     * body gives an empty string.
     */
    private String getBodyStr(Request request) {
        StringBuffer sb = new StringBuffer();
        if (request.body() instanceof FormBody) {
            FormBody body = (FormBody) request.body();
            if (body.size() > 0) {
                for (int i = 0; i < body.size(); i++) {
                    String encodeKey = body.name(i);
                    String encodeValue = body.value(i);
                    sb.append(encodeKey).append("=");
                    sb.append(encodeValue).append("&");
                }
            }
        }
        return sb.toString();
    }


    /**
     * synchronized so concurrent 401 responses refresh one at a time; a caller that waited finds
     * the recent timestamp and returns true without a second network call.
     */
    private synchronized boolean getNewToken() throws IOException {
        String refreshToken = MUserManager.getRefreshToken();
        if (TextUtils.isEmpty(refreshToken)) {
            return false;
        }
        long timeOut = System.currentTimeMillis();
        // Example: if the last successful refresh was 30 seconds ago, 30000 < 60000 and the method
        // reports success, so the caller simply resends with the stored token.
        if (timeOut - Constants.Companion.getREFRESH_TOKEN_TIME_OUT() < 60*1000) {
            return true;
        }
        Map<String, String> param = new HashMap<>();
        param.put("refreshToken", refreshToken);
        String url = MpsUrlConstants.domain + "/login/v1/tokens";
        Request request = getRequestBuilder()
                .header("Authorization", MUserManager.getToken())
                .header("Content-Type", "application/json")
                .header("terminalSource", "11")
                .header("tenantType", MUserManager.getTenantType())
                .header("request_id", MUserManager.getPhoneNumber() + "_" + System.currentTimeMillis())
                .header("appCode", "saas_simple")
                .url(url)
                .put(RequestBody.create(MediaType.get("application/json"), new Gson().toJson(param))).build();
        // A separate client with only HttpDns is used, so the refresh call passes through no
        // interceptor, including this one.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .dns(HttpDnsManager.INSTANCE.okHttpDns())
                .build();
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        String string = response.body().string();
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(string);
            String status = json.optString("status");
            if (ErrorCode.HTTP_STATE_OK.equals(status)) {
                JSONObject result = json.optJSONObject("data");
                String token = result.optString("token");
                MUserManager.refreshTokenInfo(result.optString("refreshToken"), token);
                // The timestamp saved is the time before the request was sent, and it drives the
                // 60-second window above.
                Constants.Companion.setREFRESH_TOKEN_TIME_OUT(timeOut);
                return true;
            }
            // Any status other than 200 clears login state and jumps to login on the calling
            // thread, then returns false.
            MUserManager.saveHouseStatus(false);
            MUserManager.setLogin(false);
            JumpUtil.jumpLoginWithTokenInvalid();

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return false;
    }

    private Request.Builder getRequestBuilder() {
        return new Request.Builder().header("appVersion", String.valueOf(MpsUrlConstants.VERSION_NAME))
                .header("platform", MUserManager.isHouseStatus() ? "APP_HOUSEKEEPER" : "APP_ANDROID");
    }

    /**
     * Only status, code and message are read; missing fields become empty strings, and empty or
     * non-object text returns null so intercept skips all handling.
     */
    private HttpPSResponse parseJson(String json) throws IOException {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            HttpPSResponse<String> result = new HttpPSResponse<String>();
            JSONObject object = new JSONObject(json);
            result.setStatus(object.optString("status"));
            result.setCode(object.optString("code"));
            result.setMessage(object.optString("message"));
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }



}
