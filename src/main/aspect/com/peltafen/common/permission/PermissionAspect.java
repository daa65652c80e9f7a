package com.peltafen.common.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peltafen.common.GlobalApplication;
import com.peltafen.common.utils.AppManager;
import com.peltafen.utils.utils.ToastUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes {@link Permission} take effect; ajc weaves it around every method that carries the annotation
 * (pom.xml, aspectj-maven-plugin). The method runs at once when every permission it names is granted.
 * Otherwise the missing ones are asked for on the screen the method belongs to, and the method runs once
 * the user grants them all; for each one refused, its message in rejects (same index) is shown.
 */
@Aspect
public class PermissionAspect {

    @Around("execution(@com.peltafen.common.permission.Permission * *(..)) && @annotation(permission)")
    public Object aroundPermission(final ProceedingJoinPoint joinPoint, Permission permission) throws Throwable {
        Context context = contextOf(joinPoint);
        List<String> missing = new ArrayList<>();
        for (String name : permission.permissions()) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(name);
            }
        }
        if (missing.isEmpty()) {
            return joinPoint.proceed();
        }
        FragmentActivity activity = activityOf(context);
        if (activity == null) {
            showRejects(permission, missing);
        } else {
            PermissionFragment.request(activity, permission, missing, joinPoint);
        }
        return null;
    }

    /** The screen the method belongs to: its object, else a Context argument, else the top activity. */
    private static Context contextOf(ProceedingJoinPoint joinPoint) {
        Object target = joinPoint.getThis();
        Context context = null;
        if (target instanceof Context) {
            context = (Context) target;
        } else if (target instanceof Fragment) {
            context = ((Fragment) target).getActivity();
        } else if (target instanceof Dialog) {
            context = ((Dialog) target).getContext();
        } else if (target instanceof View) {
            context = ((View) target).getContext();
        }
        for (Object arg : joinPoint.getArgs()) {
            if (context == null && arg instanceof Context) {
                context = (Context) arg;
            }
        }
        if (context == null) {
            context = AppManager.getAppManager().currentActivity();
        }
        return context != null ? context : GlobalApplication.getContext();
    }

    private static FragmentActivity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof FragmentActivity ? (FragmentActivity) context : null;
    }

    static void showRejects(Permission permission, List<String> refused) {
        String[] permissions = permission.permissions();
        String[] rejects = permission.rejects();
        Set<String> messages = new LinkedHashSet<>();
        for (int i = 0; i < permissions.length && i < rejects.length; i++) {
            if (refused.contains(permissions[i])) {
                messages.add(rejects[i]);
            }
        }
        ToastUtils.showToast(TextUtils.join("\n", messages));
    }

    /** Asks for the permissions from its activity and runs the method when all are granted. */
    public static class PermissionFragment extends Fragment {

        private static final int REQUEST_CODE = 0x5A;

        private Permission permission;
        private List<String> missing;
        private ProceedingJoinPoint joinPoint;

        static void request(FragmentActivity activity, Permission permission, List<String> missing,
                            ProceedingJoinPoint joinPoint) {
            PermissionFragment fragment = new PermissionFragment();
            fragment.permission = permission;
            fragment.missing = missing;
            fragment.joinPoint = joinPoint;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
            fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (requestCode != REQUEST_CODE || joinPoint == null) {
                return;
            }
            // a dialog closed without an answer gives empty results: nothing counts as granted then
            List<String> refused = new ArrayList<>(missing);
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    refused.remove(permissions[i]);
                }
            }
            if (!refused.isEmpty()) {
                showRejects(permission, refused);
                return;
            }
            try {
                joinPoint.proceed();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }
}
