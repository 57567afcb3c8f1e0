/*
 * Reads the GL error flag once and logs any error code in hex beside the caller's label; nothing
 * is thrown.
 */
package com.yy.videoplayer.decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.utils.YMFLog;

public class CatchError {

    public static void catchError(String where) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            YMFLog.error(null, "[Render  ]", where + " glError:0x" + Integer.toHexString(error));
        }
    }
}
