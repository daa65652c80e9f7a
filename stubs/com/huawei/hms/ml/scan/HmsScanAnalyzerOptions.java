/* Stand-in for the Huawei Scan Kit (not served here): decoding options; photo mode means the bitmap is a photo, not a camera frame. */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {

    private final boolean photoMode;

    private HmsScanAnalyzerOptions(boolean photoMode) {
        this.photoMode = photoMode;
    }

    public boolean isPhotoMode() {
        return photoMode;
    }

    public static class Creator {

        private boolean photoMode;

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(photoMode);
        }
    }
}
