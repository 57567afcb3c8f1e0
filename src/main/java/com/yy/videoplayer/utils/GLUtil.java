/*
 * Uploads Android bitmaps into GL 2D textures. One method creates and configures a new texture,
 * and the other replaces the pixels of an existing one. Both leave the texture bound to
 * GL_TEXTURE_2D on the active unit.
 */
package com.yy.videoplayer.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class GLUtil {

    /**
     * A new 2D texture holding the bitmap, with linear filters and clamped edges.
     */
    public static int genTextureWithBitmap(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Only level 0 is uploaded. The LINEAR min filter uses no mipmaps, so that single level
        // makes the texture complete.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }

    public static void updateTextureWithBitmap(int texture, Bitmap bitmap) {
        // The bind is needed because texImage2D writes to whatever texture is bound. The filters
        // and wrap modes set at creation stay with the texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
