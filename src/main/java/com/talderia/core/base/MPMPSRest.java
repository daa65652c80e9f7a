/*
 * Builds, once per process, the shared OkHttp client and Retrofit instance for backend calls. The
 * constructor assembles the client in a fixed order: HttpDns and 30-second timeouts, the text-scan
 * timeout interceptor, a logging interceptor, then the interceptors supplied by MPMNetWork. Gson
 * is configured with the envelope-unwrapping factory and default-0 adapters. Services come from
 * create, and download clients are built separately without the logging or MPMNetWork
 * interceptors.
 */
package com.talderia.core.base;

import android.util.Log;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peltafen.common.downupload.OnDownloadListener;
import com.peltafen.common.downupload.ProgressResponseBody;
import com.peltafen.common.http.HttpLogger;
import com.peltafen.common.http.MPMNetWork;
import com.peltafen.common.http.RxTransformErrorCallAdapterFactory;
import com.peltafen.common.http.gsonConvert.BooleanDefault0Adapter;
import com.peltafen.common.http.gsonConvert.DoubleDefault0Adapter;
import com.peltafen.common.http.gsonConvert.IntegerDefaultto0Adapter;
import com.peltafen.common.http.module.INetExternalParams;
import com.talderia.core.httpdns.HttpDnsManager;
import com.talderia.core.utils.MUserManager;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MPMPSRest {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile MPMPSRest mpmRest;
    private final  OkHttpClient mOkHttpClient;
    private final  Retrofit mRetrofit;


    private static final int READ_TIMEOUT = 30;
    private static final int CONNECT_TIMEOUT = 30;
    private static final int WRITE_TIMEOUT = 30;
    /** AI识别接口 单独设置请求超时时间*/
    private static final String TEXT_SCAN_GOODS_PATH = "/simple/simpleScanRecord/textScanGoods";

    public static MPMPSRest getInstance(){
        if (mpmRest == null) {
            synchronized (MPMPSRest.class) {
                if (mpmRest == null) {
                    mpmRest = new MPMPSRest();
                }
            }
        }
        return mpmRest;
    }

    private MPMPSRest() {
        final OkHttpClient.Builder builder = addAiTextScanTimeoutInterceptor(generateDefaultOkHttpBuilder());
        INetExternalParams params = MPMNetWork.get().externalParams();
        boolean isDebug = !params.isRelease();
        HttpLogger logger = new HttpLogger();
        // Set through a static method on HttpLogger rather than on the logger instance created
        // above. Debug builds echo messages to Logcat, while TLogService receives them in every
        // build.
        HttpLogger.setOnLogPrint(new HttpLogger.OnLogPrint() {
            @Override
            public void print(String message) {
                if (isDebug) {
                    android.util.Log.i("HttpInfo",message);
                }
                TLogService.logi("HttpInfo", "LogHttpInfo", message);
            }

            @Override
            public void print(int level, String message) {
                if (isDebug) {
                    // Levels 0, 1, 2 and 3 map to info, debug, error and error; any other level
                    // goes to debug in Logcat and to the interface's default print for TLog.
                    if (level == 0) {
                        Log.i("HttpInfo",message);
                    } else if (level == 1) {
                        Log.d("HttpInfo",message);
                    } else if (level == 2 || level == 3) {
                        Log.e("HttpInfo",message);
                    } else {
                        Log.d("HttpInfo",message);
                    }

                }
                if (level == 0){
                    TLogService.logi("HttpInfo", "LogHttpInfo", message);
                } else if (level == 1){
                    TLogService.logd("HttpInfo", "LogHttpInfo", message);
                } else if (level == 2){
                    TLogService.loge("HttpInfo", "LogHttpInfo", message);
                } else if (level == 3){
                    TLogService.loge("HttpInfo", "LogHttpInfo", message);
                } else {
                    HttpLogger.OnLogPrint.super.print(level,  message);
                }
            }
        });
        HttpLoggingInterceptor httpLoggingInterceptor =new HttpLoggingInterceptor(logger);
        // Debug builds log full bodies; release builds log only the request and response lines.
        httpLoggingInterceptor.setLevel(isDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
            builder.addNetworkInterceptor(httpLoggingInterceptor);

        // Application interceptors from MPMNetWork run after the text-scan interceptor added
        // earlier, since OkHttp calls them in the order they were added.
        for (Interceptor interceptor : MPMNetWork.get().interceptors()) {
            builder.addInterceptor(interceptor);
        }

        for (Interceptor interceptor : MPMNetWork.get().networkInterceptors()) {
            builder.addNetworkInterceptor(interceptor);
        }

        // getProxy returns null in both branches, and a null proxy lets OkHttp use its proxy
        // selector.
        builder.proxy(getProxy(params));
        mOkHttpClient = builder.build();

        // Lenient parsing accepts JSON that strict mode rejects, such as unquoted names.
        Gson gson = new GsonBuilder()
                .setLenient()
                .registerTypeAdapterFactory(new ItemPSTypeAdapterFactory())
                .setDateFormat("yyyy-MM-dd HH:mm:ss")//设置时间格式
                .registerTypeAdapter(Boolean.class, new BooleanDefault0Adapter())
                .registerTypeAdapter(boolean.class, new BooleanDefault0Adapter())
                .registerTypeAdapter(Double.class, new DoubleDefault0Adapter())
                .registerTypeAdapter(double.class, new DoubleDefault0Adapter())
                .registerTypeAdapter(Integer.class, new IntegerDefaultto0Adapter())
                .registerTypeAdapter(int.class, new IntegerDefaultto0Adapter())
                .create();
        // validateEagerly checks every method of a service interface when create is called, so a
        // bad annotation fails there rather than at first use; the call adapter receives
        // Schedulers.io().
        mRetrofit = new Retrofit
                .Builder()
                //这里如果写的是get或者post请求的完整路径,会忽略baseurl,只会用你设置的url.
                .baseUrl(params.baseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxTransformErrorCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .validateEagerly(true)
                .build();
    }

    private Proxy getProxy(INetExternalParams params) {
        if (params.isRelease()){
            return null;
        }
        return null;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }
    /**
     * Each call builds a new client from the default builder only, without the logging, text-scan
     * or MPMNetWork interceptors; the network interceptor wraps each response body in
     * ProgressResponseBody so reads report to the listener.
     */
    public OkHttpClient getDownLoadHttpClient(OnDownloadListener onDownloadListener) {
        return generateDefaultOkHttpBuilder().addNetworkInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                //拦截
                Response originalResponse = chain.proceed(chain.request());
                //包装下
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), onDownloadListener))
                        .build();
            }
        }).build();
    }
    public <T> T create(final Class<T> service) {
        return mRetrofit.create(service);
    }

    /**
     * Shared by the main and download clients: HttpDns resolution and 30-second write, connect and
     * read timeouts.
     */
    private static OkHttpClient.Builder generateDefaultOkHttpBuilder() {
        return new OkHttpClient.Builder()
                .dns(HttpDnsManager.INSTANCE.okHttpDns())
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
    }

    private static OkHttpClient.Builder addAiTextScanTimeoutInterceptor(OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> {
            Request request = chain.request();
            // The encoded path must equal this string exactly, so a prefixed or slash-ended path
            // keeps the default timeout.
            if (TEXT_SCAN_GOODS_PATH.equals(request.url().encodedPath())) {
                int appAiTimeout = MUserManager.getAppAiTimeout();
                // Example: an AI timeout of 90 gives a 90-second read timeout for this call only;
                // 0 or a negative value falls back to 30.
                return chain.withReadTimeout(appAiTimeout > 0 ? appAiTimeout : READ_TIMEOUT, TimeUnit.SECONDS)
                        .proceed(request);
            }
            return chain.proceed(request);
        });
    }

}
