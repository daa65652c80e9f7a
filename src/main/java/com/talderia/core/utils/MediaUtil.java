package com.talderia.core.utils;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.peltafen.view.imagechose.ImageSelector;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Picks pictures from the phone for a screen, through the app's image selector; the choice comes
 * back to the callback as MediaResults with local file paths. A screen keeps one MediaUtil and
 * releases it when it closes.
 */
public class MediaUtil {

    private static final String TAG = "MediaUtil";
    private static final int REQUEST_PICK = 0x6d55;

    private final FragmentActivity activity;

    private MediaUtil(FragmentActivity activity) {
        this.activity = activity;
    }

    public static MediaUtil init(FragmentActivity activity) {
        return new MediaUtil(activity);
    }

    /** What to pick: mediaType 1 pictures, at most maxSelectQuantity, several if multiple. */
    public static class MediaParam {
        public int mediaType = 1;
        public boolean multiple;
        public int maxSelectQuantity = 9;
        /** Longest video in seconds. */
        public int maxVideoDuration;

        public boolean isMultiple() {
            return multiple;
        }

        public void setMultiple(boolean multiple) {
            this.multiple = multiple;
        }
    }

    public static class VideoInfo {
        public String thumbPath;
    }

    /** One picked item: mediaType 1 picture, 2 video; cropPath is "" when it was not cropped. */
    public static class MediaResult {
        public int mediaType = 1;
        public String path = "";
        public String cropPath = "";
        @Nullable
        public VideoInfo videoInfo;
    }

    public void chooseMediaFromPhoto(MediaParam param, Function1<List<MediaResult>, Unit> onResult,
                                     Function1<String, Unit> onError) {
        if (param.maxSelectQuantity <= 0) {
            onError.invoke("已达到可添加的最大数量");
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        release();
        PickFragment fragment = new PickFragment();
        fragment.param = param;
        fragment.onResult = onResult;
        fm.beginTransaction().add(fragment, TAG).commitNow();
        ImageSelector.builder()
                .setMaxSelectCount(param.multiple ? param.maxSelectQuantity : 1)
                .start(fragment, REQUEST_PICK);
    }

    /** Drops the picker kept for this screen. */
    public void release() {
        if (activity.isDestroyed()) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment old = fm.findFragmentByTag(TAG);
        if (old != null && !fm.isStateSaved()) fm.beginTransaction().remove(old).commitNow();
    }

    /** Receives the selector's result for the screen. */
    public static class PickFragment extends Fragment {
        MediaParam param;
        Function1<List<MediaResult>, Unit> onResult;

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PICK || resultCode != android.app.Activity.RESULT_OK
                    || data == null || onResult == null) return;
            ArrayList<String> paths = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);
            List<MediaResult> results = new ArrayList<>();
            if (paths != null) {
                for (String path : paths) {
                    MediaResult result = new MediaResult();
                    result.path = path;
                    results.add(result);
                }
            }
            onResult.invoke(results);
        }
    }
}
