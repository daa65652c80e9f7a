/*
 * Runs one pick round trip for ImageSelector: onCreate opens the system content picker,
 * onActivityResult copies up to the maximum number of picked images into files under the cache
 * directory and may send a single copy to a crop screen, and finishWith returns the collected
 * paths. The paths list is the state shared by these steps and is what the caller receives.
 */
package com.peltafen.view.imagechose;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The screen behind {@link ImageSelector}: opens the device's image picker, copies the picked
 * images into the cache and returns their paths.
 */
public class ImageSelectorActivity extends Activity {
    private static final int PICK = 1;
    private static final int CROP = 2;
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation with saved state the picker is not opened again, so a second pick is not
        // started.
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is offered only when more than one image may be returned; the default
        // of 9 matches the builder's.
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(ImageSelector.EXTRA_MAX_COUNT, 9) > 1);
        startActivityForResult(pick, PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            // A cancelled crop still returns the copies already made, while a cancelled or empty
            // pick returns RESULT_CANCELED.
            finishWith(requestCode == CROP);
            return;
        }
        if (requestCode == CROP) {
            Bitmap cropped = data.getParcelableExtra("data");
            if (cropped != null) saveCropped(cropped);
            finishWith(true);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // A multi-select answer comes as ClipData; a single pick comes only as the data Uri.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        int max = getIntent().getIntExtra(ImageSelector.EXTRA_MAX_COUNT, 9);
        // Picks past the maximum are dropped and failed copies skipped: with a maximum of 3 and 5
        // picks, only the first 3 are copied, and paths may hold fewer.
        for (int i = 0; i < uris.size() && i < max; i++) {
            String path = copy(uris.get(i), i);
            if (path != null) paths.add(path);
        }
        // Crop is offered only when exactly one copy succeeded; return-data asks the crop screen
        // to send the bitmap back in the "data" extra that the CROP branch reads.
        if (paths.size() == 1 && getIntent().getBooleanExtra(ImageSelector.EXTRA_CROP, false)) {
            Intent crop = new Intent("com.android.camera.action.CROP")
                    .setDataAndType(uris.get(0), "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra("crop", "true")
                    .putExtra("aspectX", 1).putExtra("aspectY", 1)
                    .putExtra("outputX", 300).putExtra("outputY", 300)
                    .putExtra("return-data", true);
            // Without an app for the crop action the uncropped copy is returned.
            if (crop.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(crop, CROP);
                return;
            }
        }
        finishWith(true);
    }

    private File newFile(int index) {
        File dir = new File(getCacheDir(), "image_select");
        dir.mkdirs();
        // The millisecond time plus the index keeps the names within one batch distinct.
        return new File(dir, System.currentTimeMillis() + "_" + index + ".jpg");
    }

    private String copy(Uri uri, int index) {
        File file = newFile(index);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The crop replaces the picked copy. */
    private void saveCropped(Bitmap bitmap) {
        File file = newFile(0);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            if (paths.isEmpty()) paths.add(file.getPath()); else paths.set(0, file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns the paths, or cancels when nothing was picked. */
    private void finishWith(boolean picked) {
        if (picked && !paths.isEmpty()) {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(ImageSelector.SELECT_RESULT, paths));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
