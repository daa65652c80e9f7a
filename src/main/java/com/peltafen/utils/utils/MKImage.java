package com.peltafen.utils.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/** Image loading through Glide; the model is a URL, a file path, a resource id or a Uri. */
public class MKImage {

    public static void loadImageView(Context context, Object model, ImageView imageView) {
        if (imageView == null) return;
        Glide.with(context).load(model).into(imageView);
    }

    /** Centre-cropped, corners rounded by radius pixels. */
    public static void loadRoundImageView(Context context, Object model, ImageView imageView, int radius) {
        if (imageView == null) return;
        Glide.with(context).load(model).transform(new CenterCrop(), new RoundedCorners(Math.max(radius, 1))).into(imageView);
    }

    public static void loadCircleImg(Context context, Object model, ImageView imageView) {
        if (imageView == null) return;
        Glide.with(context).load(model).circleCrop().into(imageView);
    }
}
