/*
 * Wraps one GL program id. setProgram builds the program from two shader sources, and useProgram
 * must run before the setters, which look up the uniform or attribute by name on every call. Every
 * call needs a current GL context.
 */
package com.yy.videoplayer.utils;

import android.opengl.GLES20;

import com.yy.videoplayer.decoder.gles_decoder.GlUtil;

import java.nio.Buffer;

/**
 * A linked vertex and fragment shader, with attributes and uniforms set by name.
 */
public class GLShaderProgram {
    private int mProgram = 0;

    public void setProgram(String vertexShader, String fragmentShader) {
        mProgram = GlUtil.createProgram(vertexShader, fragmentShader);
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    public void setUniformTexture(String name, int unit, int texture, int target) {
        // The unit is activated before the bind so that the texture lands on that unit. The
        // sampler uniform then gets the unit index, not the texture id: unit 1 means GL_TEXTURE1.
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
        // Zero means no program, so calling this twice, or before setProgram, deletes nothing.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
