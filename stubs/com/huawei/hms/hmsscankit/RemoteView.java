/*
 * Stand-in for the Huawei Scan Kit (not served here): the camera scanning view. There is no camera here,
 * so it is an empty view that delivers no frames of its own; a picture put before the camera (see) is
 * decoded with zxing, as ScanUtil does, by each view that is scanning, and a code found is reported to
 * its callback. Its lifecycle and light calls have nothing to act on.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.List;

public class RemoteView extends FrameLayout {

    private static final List<RemoteView> views = new ArrayList<>();
    private OnResultCallback callback;
    private boolean scanning;

    private RemoteView(Context context) {
        super(context);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        views.add(this);
    }

    /** The camera sees {@code picture}: each view scanning decodes it and reports the code it finds. */
    public static void see(Bitmap picture) {
        for (RemoteView v : new ArrayList<>(views)) {
            if (!v.scanning || v.callback == null) continue;
            HmsScan[] found = ScanUtil.decodeWithBitmap(v.getContext(), picture, new HmsScanAnalyzerOptions.Creator().create());
            if (found.length > 0) v.callback.onResult(found);
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        views.remove(this);
    }

    public void pauseContinuouslyScan() {
        scanning = false;
    }

    public void resumeContinuouslyScan() {
        scanning = true;
    }

    public void switchLight() {
    }

    public static class Builder {

        private Activity context;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        /** The barcode formats to look for; with no frames there is nothing to look in. */
        public Builder setFormat(int format, int... formats) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context);
        }
    }
}
