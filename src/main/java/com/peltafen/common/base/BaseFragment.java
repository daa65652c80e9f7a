/*
 * Wraps each inflated layout in a FrameLayout it builds itself, so that an error notice can later
 * be added to that frame and shown or hidden against the content. contentView and errorView belong
 * to the current view and are replaced each time the view is made. lazyDone, the loading dialog
 * and the subscriptions last as long as the fragment. onDestroy closes the dialog, disposes of
 * rxManager's subscriptions and drops the EventBus registration.
 */
package com.peltafen.common.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.peltafen.common.base.dialog.DialogHelper;
import com.peltafen.common.http.RxManager;
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's fragments. When the view is made: initData, initView(view), initTitle, in that
 * order; initLazy at the first resume. The layout sits in a frame so that an error notice can be
 * laid over it ({@link #showErrorView()}); a tap on the notice calls {@link #onErrorClick()}.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach, so it is null before the fragment is first attached.
     */
    public Context mContext;
    public RxManager rxManager = new RxManager();
    public AndroidLifecycleScopeProvider scopeProvider = AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY);

    private AppCompatDialog loadingDialog;
    private View contentView;
    private TextView errorView;
    /**
     * Kept for the fragment's whole life: when the view is made again from the back stack,
     * initData, initView and initTitle run again but initLazy does not.
     */
    private boolean lazyDone;

    protected abstract int getLayoutId();

    protected void initData() {
    }

    protected void initView(View view) {
    }

    protected void initTitle() {
    }

    /** Runs once, when the fragment is first resumed. */
    protected void initLazy() {
    }

    /** Loads the page's data again. */
    protected void onStartLoad() {
    }

    /**
     * The retry tap reloads through onStartLoad, which does nothing unless it is overridden.
     */
    protected void onErrorClick() {
        onStartLoad();
    }

    public void startRefresh() {
    }

    public void endRefresh() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // Inflated against the frame without attaching it, so the frame's layout params apply
        // before addView places the layout.
        contentView = inflater.inflate(getLayoutId(), frame, false);
        frame.addView(contentView);
        // A notice made for an earlier view sits in that view's frame; clearing it makes
        // showErrorView build a fresh one in this frame.
        errorView = null;
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
        initView(view);
        initTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!lazyDone) {
            lazyDone = true;
            initLazy();
        }
    }

    /** Registers this fragment's @Subscribe methods with EventBus until it is destroyed. */
    public void initEventBus() {
        // EventBus rejects a second registration of the same subscriber, so repeated calls are
        // skipped here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void showErrorView() {
        if (errorView == null) {
            // Made once per view and added on top of the content in the frame returned by
            // onCreateView; later calls only toggle visibility. This needs the view to exist,
            // since requireView throws otherwise.
            errorView = new TextView(requireContext());
            errorView.setGravity(Gravity.CENTER);
            errorView.setText("加载失败，点击重试");
            errorView.setOnClickListener(v -> onErrorClick());
            ((ViewGroup) requireView()).addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);
    }

    public void showSuccessView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        contentView.setVisibility(View.VISIBLE);
    }

    public void showLoadingDialog() {
        // Checks getActivity first, so a detached fragment returns quietly instead of
        // requireActivity throwing.
        if (getActivity() == null || requireActivity().isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.showLoadingDialog(requireContext());
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** Closes the screen that holds this fragment. */
    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        hideLoadingDialog();
        rxManager.unSubscribe();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
