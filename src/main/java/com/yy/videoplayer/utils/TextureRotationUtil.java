package com.yy.videoplayer.utils;

public class TextureRotationUtil {

    /**
     * Texture coordinates of a full rectangle, in the triangle-strip order of the vertices
     * (-1,-1), (1,-1), (-1,1), (1,1).
     */
    public static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * The same strip with t flipped: bitmaps are uploaded top row first, so this shows them
     * upright.
     */
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };
}
