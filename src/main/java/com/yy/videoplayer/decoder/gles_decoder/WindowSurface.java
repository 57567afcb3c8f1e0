/*
 * Binds an android Surface to an EGL window surface created by the given EglCore, so drawing with
 * that core's context can target the Surface. Callers make it current before drawing and call
 * swapBuffers after it. release() frees the EGL surface, releases the Surface only when the
 * constructor was told to, and then drops both references.
 */
package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.yy.videoplayer.utils.YMFLog;

/** An EGL window surface on an android Surface, drawn with an EglCore's context. */
public class WindowSurface {
    private EglCore mEglCore;
    /**
     * EGL_NO_SURFACE marks "no EGL surface", and release() sets it back, so a second release()
     * makes no EGL call.
     */
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * @param releaseSurface whether release() also releases the Surface
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        boolean result = mEglCore.swapBuffers(mEGLSurface);
        if (!result) {
            // The EGL error is read straight after the failed swap, before another EGL call can
            // replace it.
            YMFLog.error(this, "[Render  ]", "swapBuffers failed, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return result;
    }

    public void release() {
        if (mEglCore != null && mEGLSurface != EGL14.EGL_NO_SURFACE) {
            mEglCore.releaseSurface(mEGLSurface);
        }
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        mEglCore = null;
    }
}
