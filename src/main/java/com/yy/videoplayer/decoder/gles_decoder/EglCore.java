/*
 * Owns one EGL display and one OpenGL ES 2 context and creates the window or pbuffer surfaces that
 * are made current with it. The constructor initialises the display, picks an RGBA8888 config
 * usable for both surface kinds and creates an unshared context, and on any failure it releases
 * what it has and throws. Callers create a surface, makeCurrent it, draw, swapBuffers, then
 * releaseSurface each surface before release() destroys the context and terminates the display.
 */
package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.yy.videoplayer.utils.YMFLog;

/**
 * An EGL display with one OpenGL ES 2 context (RGBA8888, usable with window and pbuffer
 * surfaces), and the surfaces made current with it. Use it from one thread.
 */
public class EglCore {
    /**
     * Log tag shared by the render classes.
     */
    private static final String MODULE = "[Render  ]";

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig = null;

    public EglCore() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major version is written to version[0] and the minor to version[1].
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            // Reset so that release() does not terminate a display that never initialised.
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for, so the first match EGL returns is used; a false return,
        // zero matches or a null slot all count as failure.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            // Terminates the display before throwing, so the half-built object holds nothing.
            release();
            throw new RuntimeException("unable to find an RGBA8888 ES2 EGL config");
        }
        mEGLConfig = configs[0];

        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // EGL_NO_CONTEXT as the share context means textures and programs from other contexts
        // cannot be used here.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
            // Reset so that release() does not try to destroy a context that was never created.
            mEGLContext = EGL14.EGL_NO_CONTEXT;
            release();
            throw new RuntimeException("unable to create EGL context");
        }
        YMFLog.info(this, MODULE, "EglCore created, EGL version " + version[0] + "." + version[1]);
    }

    /** A pbuffer surface, for keeping the context current when no window exists. */
    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        EGLSurface surface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs, 0);
        checkEglError("eglCreatePbufferSurface");
        // checkEglError only logs, so the return value decides whether to throw.
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create pbuffer surface " + width + "x" + height);
        }
        return surface;
    }

    /** A window surface for a Surface, SurfaceTexture, SurfaceHolder or SurfaceView. */
    public EGLSurface createWindowSurface(Object surface) {
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create window surface");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            YMFLog.error(this, MODULE, "makeCurrent without display");
            return;
        }
        // The same surface is used for drawing and reading.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeNothingCurrent() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            YMFLog.error(this, MODULE, "makeNothingCurrent failed, error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Returns false on failure without logging; the caller can read eglGetError for the reason.
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    public void releaseSurface(EGLSurface eglSurface) {
        // A null surface or an already released display is ignored, so this is harmless after
        // release().
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY && eglSurface != null) {
            EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
        }
    }

    /** Destroys the context and terminates the display; the object is unusable afterwards. */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound first so that destroying it takes effect at once instead of
            // waiting until it is no longer current.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
            YMFLog.info(this, MODULE, "EglCore released");
        }
        // The fields are reset even when the display was already gone, so calling release() twice
        // does nothing the second time.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    /**
     * Reads and clears the pending EGL error; it only logs, and callers decide by the call's own
     * result.
     */
    private void checkEglError(String op) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            YMFLog.error(this, MODULE, op + ": EGL error 0x" + Integer.toHexString(error));
        }
    }
}
