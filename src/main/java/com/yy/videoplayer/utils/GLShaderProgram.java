package com.yy.videoplayer.utils;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * A linked vertex and fragment shader, with attributes and uniforms set by name.
 */
public class GLShaderProgram {
    private int mProgram = 0;

    public void setProgram(String vertexShader, String fragmentShader) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vs);
        GLES20.glAttachShader(mProgram, fs);
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            YMFLog.error(this, "[Render  ]", "link program failed:" + GLES20.glGetProgramInfoLog(mProgram));
        }
        // The linked program keeps what it needs; the shader objects can go.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    public void setUniformTexture(String name, int unit, int texture, int target) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, name), unit);
    }

    public void setVertexAttribPointer(String name, int size, int type, boolean normalized, int stride, Buffer buffer) {
        int location = GLES20.glGetAttribLocation(mProgram, name);
        GLES20.glVertexAttribPointer(location, size, type, normalized, stride, buffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    public void destory() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    private int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            YMFLog.error(this, "[Render  ]", "compile shader failed:" + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
