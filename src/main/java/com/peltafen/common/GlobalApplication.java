package com.peltafen.common;

import android.app.Application;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.peltafen.common.downupload.OssClientManager;
import com.peltafen.common.http.MPMNetWork;
import com.peltafen.utils.utils.SpUtils;
import com.talderia.core.base.TokenInterceptor;
import com.talderia.core.constants.Constants;
import com.talderia.core.utils.network.TrafficStatInterceptor;
import com.talderia.simple_order.utils.LibInitUtils;

/**
 * The app's Application (named in the manifest). The code reaches the application context both as
 * {@code GlobalApplication.getContext()} and as the field {@code GlobalApplication.context}.
 */
public class GlobalApplication extends Application {

    public static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Utils.init(this);
        ARouter.init(this);
        // every request of the app's HTTP client carries the session's headers, and its traffic is counted
        MPMNetWork.get().interceptors().add(new TokenInterceptor());
        MPMNetWork.get().interceptors().add(new TrafficStatInterceptor(this, AppUtils::isAppForeground));
        // the channel NotificationToast shows pushed messages on
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder("message",
                NotificationManagerCompat.IMPORTANCE_HIGH).setName("消息").build());
        // the object storage that pictures and videos are uploaded to
        OssClientManager.init(new OssClientManager.Builder(this).ossclient(Constants.ACCESS_KEY_ID, Constants.ACCESS_KEY_SECRET,
                Constants.ENDPOINT).bucketName(Constants.bucketName).bucketNameVideo(Constants.bucketName).build());
        // the third-party SDKs start only after consent: at launch when it was given on an earlier start (the
        // marker WelcomeActivity saves), else by WelcomeActivity when the user agrees
        if ("2026-11-13".equals(SpUtils.getCacheString(this, Constants.KEY_TYPE_SQ))) {
            LibInitUtils.INSTANCE.initApm();
            LibInitUtils.INSTANCE.initThirdLibs();
        }
    }
}
