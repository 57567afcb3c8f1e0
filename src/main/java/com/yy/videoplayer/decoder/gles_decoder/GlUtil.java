package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers shared by the renderers: error logging, shader compile/link, and the BT.601
 * YUV to RGB conversion used by every YUV fragment shader.
 */
public class GlUtil {
    private static final String MODULE = "[Render  ]";

    /**
     * GLSL function turning video-range BT.601 Y, U, V samples (0..1 as read from luminance
     * textures) into RGB. Y is taken from 16..235 and U, V from 16..240, centred on 128.
     */
    public static final String YUV_TO_RGB_GLSL =
            "vec3 yuvToRgb(float y, float u, float v) {                        \n"
                    + "    float yy = 1.1644 * (y - 0.0625);                          \n"
                    + "    float uu = u - 0.5;                                        \n"
                    + "    float vv = v - 0.5;                                        \n"
                    + "    vec3 rgb = vec3(yy + 1.5960 * vv,                          \n"
                    + "                    yy - 0.3918 * uu - 0.8130 * vv,            \n"
                    + "                    yy + 2.0172 * uu);                         \n"
                    + "    return clamp(rgb, 0.0, 1.0);                               \n"
                    + "}                                                              \n";

    /** Samples three luminance planes sTextureY, sTextureU and sTextureV as one RGB picture. */
    public static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;                                  \n"
                    + "varying vec2 vTextureCoord;                       \n"
                    + "uniform sampler2D sTextureY;                      \n"
                    + "uniform sampler2D sTextureU;                      \n"
                    + "uniform sampler2D sTextureV;                      \n"
                    + YUV_TO_RGB_GLSL
                    + "void main() {                                     \n"
                    + "    gl_FragColor = vec4(yuvToRgb(texture2D(sTextureY, vTextureCoord).r,\n"
                    + "            texture2D(sTextureU, vTextureCoord).r,\n"
                    + "            texture2D(sTextureV, vTextureCoord).r), 1.0);\n"
                    + "}                                                 \n";

    private GlUtil() {
    }

    /** Logs the pending GL error, if any, and never throws. */
    public static void checkGlErrorNoException(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            YMFLog.error("GlUtil", MODULE, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** Compiles one shader; returns 0 (and logs) when compiling fails. */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            YMFLog.error("GlUtil", MODULE, "compile shader " + type + " failed:"
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Compiles and links a program; returns 0 (and logs) on failure. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // The linked program keeps what it needs, so the shader objects can go either way.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (linked[0] != GLES20.GL_TRUE) {
            YMFLog.error("GlUtil", MODULE, "link program failed:" + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        checkGlErrorNoException("createProgram");
        return program;
    }

    /** Binds a 2D texture to a unit and points the sampler uniform at that unit. */
    public static void bindTexture(int unit, int texture, int samplerLoc) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(samplerLoc, unit);
    }

    /** A direct, native-order float buffer holding the given values, positioned at 0. */
    public static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
