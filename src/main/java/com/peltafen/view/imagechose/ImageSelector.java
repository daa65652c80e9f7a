package com.peltafen.view.imagechose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Picks images from the device. The caller's onActivityResult gets the paths of local copies
 * under "select_result" (a String ArrayList).
 */
public class ImageSelector {
    public static final String SELECT_RESULT = "select_result";
    static final String EXTRA_CROP = "crop";
    static final String EXTRA_MAX_COUNT = "max_select_count";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean crop;
        private int maxSelectCount = 9;

        /**
         * Whether a picked image opens in a preview first. The device's picker used here shows
         * its own previews, so the setting changes nothing.
         */
        public Builder setViewImage(boolean viewImage) {
            return this;
        }

        /** Crops a single picked image with the device's crop screen, when it has one. */
        public Builder setCrop(boolean crop) {
            this.crop = crop;
            return this;
        }

        public Builder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(intent(activity), requestCode);
        }

        public void start(Fragment fragment, int requestCode) {
            fragment.startActivityForResult(intent(fragment.requireContext()), requestCode);
        }

        private Intent intent(Context context) {
            return new Intent(context, ImageSelectorActivity.class)
                    .putExtra(EXTRA_CROP, crop)
                    .putExtra(EXTRA_MAX_COUNT, maxSelectCount);
        }
    }
}
