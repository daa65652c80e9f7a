package com.peltafen.common.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peltafen.common.base.dialog.DialogHelper;
import com.peltafen.common.base.quickclick.OperationBean;
import com.peltafen.common.http.RxManager;
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider;
import com.peltafen.common.utils.AppManager;
import com.peltafen.common.utils.BigDataUtil;
import com.peltafen.common.utils.KVUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the layout of {@link #getLayoutId()}, makes a view with
 * the id "back" go back, then calls initData, initView and initTitle, in that order; a screen with
 * {@code @Subscribe} methods is registered with EventBus. The subscriptions kept in rxManager are
 * disposed of, and those bound to scopeProvider end, when the screen is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final int OPERATION_LOG_SIZE = 50;

    public Context mContext = this;
    public Activity mActivity = this;
    public FragmentManager fm;
    public RxManager rxManager = new RxManager();
    public AndroidLifecycleScopeProvider scopeProvider = AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY);

    private AppCompatDialog loadingDialog;
    private Parcelable bigData;
    private OperationBean operation;

    protected abstract int getLayoutId();

    /** The layout under an older name; nothing reads it, and subclasses may still override it. */
    protected int setLayoutId() {
        return 0;
    }

    protected void initData() {
    }

    protected void initView() {
    }

    protected void initTitle() {
    }

    public void startRefresh() {
    }

    public void endRefresh() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getSupportFragmentManager();
        AppManager.getAppManager().addActivity(this);
        setContentView(getLayoutId());
        // The title bars of the app's layouts have their back button under the id "back".
        int backId = getResources().getIdentifier("back", "id", getPackageName());
        View back = backId == 0 ? null : findViewById(backId);
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }
        initData();
        initView();
        initTitle();
        if (hasSubscribers() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private boolean hasSubscribers() {
        for (Class<?> c = getClass(); c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.showLoadingDialog(this);
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing() && !isDestroyed()) {
            loadingDialog.dismiss();
        }
    }

    /** Replaces the screen with a notice that its data (named by title) could not be loaded. */
    public void showErrowWithTitle(String title) {
        TextView notice = new TextView(this);
        notice.setGravity(Gravity.CENTER);
        notice.setText(title + "\n加载失败，请返回重试");
        setContentView(notice);
    }

    public void hindSoftInputWindow() {
        View focus = getCurrentFocus();
        View view = focus != null ? focus : getWindow().getDecorView();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Keeps data too big for the saved state; it is handed over if the screen is made again. */
    public void saveBigData(Parcelable data) {
        bigData = data;
    }

    /** The data kept by {@link #saveBigData} before this screen was made again, or null. */
    public <T> T getBigData(Class<T> type) {
        return BigDataUtil.getParcelable(getClass().getName(), type);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bigData != null) {
            BigDataUtil.putBigData(getClass().getName(), bigData);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        operation = new OperationBean(getClass().getSimpleName(), now(), "", new ArrayList<>());
    }

    /** Adds this visit to the user operation log (the latest visits, under "operationList"). */
    @Override
    protected void onPause() {
        super.onPause();
        operation.setTimeEnd(now());
        Gson gson = new Gson();
        List<OperationBean> log = gson.fromJson(KVUtils.get().getString("operationList", "[]"),
                new TypeToken<ArrayList<OperationBean>>() {}.getType());
        log.add(operation);
        KVUtils.get().putString("operationList", gson.toJson(log.subList(Math.max(0, log.size() - OPERATION_LOG_SIZE), log.size())));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        rxManager.unSubscribe();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }
}
