/*
 * Compiles one vertex and fragment program when constructed, so a GL context must be current then,
 * and keeps the attribute and uniform locations in public fields. The renderer uses those fields
 * to feed its vertex arrays, samplers and the format value, calls use() before drawing and
 * destroy() on the same context to delete the program. If compiling or linking fails, the program
 * stays 0 and every location stays -1.
 */
package com.yy.videoplayer.decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.decoder.gles_decoder.GlUtil;
import com.yy.videoplayer.utils.YMFLog;

/**
 * The program GLVideoRenderMultiVideo draws with. It samples either one RGB texture (bound to
 * the Y sampler's unit) or three luminance planes Y, U, V converted with BT.601; the float
 * uniform at {@link #mFormat} picks which: {@link #FORMAT_RGB} or {@link #FORMAT_YUV}.
 */
public class VideoShader {
    /**
     * uFormat weights the mix in the fragment shader: 0.0 keeps the YUV-converted colour and 1.0
     * keeps the first sampler's RGB as sampled.
     */
    public static final float FORMAT_YUV = 0.0f;
    public static final float FORMAT_RGB = 1.0f;

    /**
     * Positions and texture coordinates pass through untouched, with no matrix, so the caller's
     * vertex data must already be in clip space and texture space.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;                 \n"
                    + "attribute vec2 aTextureCoord;     \n"
                    + "varying vec2 vTextureCoord;       \n"
                    + "void main() {                     \n"
                    + "    gl_Position = aPosition;      \n"
                    + "    vTextureCoord = aTextureCoord;\n"
                    + "}                                 \n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;                  \n"
                    + "varying vec2 vTextureCoord;       \n"
                    + "uniform sampler2D sTextureY;      \n"
                    + "uniform sampler2D sTextureU;      \n"
                    + "uniform sampler2D sTextureV;      \n"
                    + "uniform float uFormat;            \n"
                    + GlUtil.YUV_TO_RGB_GLSL
                    + "void main() {                     \n"
                    + "    vec4 first = texture2D(sTextureY, vTextureCoord);                \n"
                    + "    vec3 rgb = yuvToRgb(first.r,                                      \n"
                    + "            texture2D(sTextureU, vTextureCoord).r,                    \n"
                    + "            texture2D(sTextureV, vTextureCoord).r);                   \n"
                    + "    gl_FragColor = vec4(mix(rgb, first.rgb, uFormat), 1.0);          \n"
                    + "}                                 \n";

    private int mProgram = 0;
    /**
     * This holds the location of uFormat, not a format value; set it with glUniform1f using
     * FORMAT_YUV or FORMAT_RGB.
     */
    public int mFormat = -1;
    public int mPositionHandle = -1;
    public int mTextureHandle = -1;
    public int mSampleY = -1;
    public int mSampleU = -1;
    public int mSampleV = -1;

    public VideoShader() {
        mProgram = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (mProgram == 0) {
            YMFLog.error(this, "[Render  ]", "VideoShader create program failed");
            return;
        }
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSampleY = GLES20.glGetUniformLocation(mProgram, "sTextureY");
        mSampleU = GLES20.glGetUniformLocation(mProgram, "sTextureU");
        mSampleV = GLES20.glGetUniformLocation(mProgram, "sTextureV");
        mFormat = GLES20.glGetUniformLocation(mProgram, "uFormat");
        YMFLog.info(this, "[Render  ]", "VideoShader program:" + mProgram + " position:" + mPositionHandle
                + " texture:" + mTextureHandle + " format:" + mFormat);
    }

    public void use() {
        GLES20.glUseProgram(mProgram);
    }

    public void destroy() {
        // Resetting to 0 makes a second destroy() do nothing.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
