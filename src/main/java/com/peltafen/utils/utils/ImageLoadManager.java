package com.peltafen.utils.utils;

/** Image settings shared by the screens. */
public class ImageLoadManager {
    /** The host that relative image paths are appended to; set by the app's configuration. */
    public static String imageDomain = "";
}
