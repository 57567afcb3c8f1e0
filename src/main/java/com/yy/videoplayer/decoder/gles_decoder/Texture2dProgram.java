/*
 * Compiles a textured-quad program of one of two kinds: a single GL_TEXTURE_2D sampler, or three
 * luminance samplers converted by the shared BT.601 function. The constructor looks up the
 * attribute and uniform locations once, and FullFrameRect calls draw or drawYUV to match the kind
 * it built. Both paths bind their textures, then share drawArrays, which loads the texture matrix,
 * points both attributes at the caller's buffers, draws a triangle strip, and afterwards disables
 * the attributes and unbinds the program. A handle of 0 makes every draw return at once.
 */
package com.yy.videoplayer.decoder.gles_decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.utils.YMFLog;

import java.nio.FloatBuffer;

/**
 * A program drawing textured geometry: either one GL_TEXTURE_2D texture or three luminance
 * planes Y, U, V (BT.601). The texture coordinates go through uTexMatrix first.
 */
public class Texture2dProgram {
    private static final String MODULE = "[Render  ]";

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_YUV
    }

    /**
     * aTextureCoord is a vec4 fed with two floats per vertex, so z gets 0 and w gets 1, and the
     * translation part of uTexMatrix still applies.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;                                  \n"
                    + "attribute vec4 aPosition;                         \n"
                    + "attribute vec4 aTextureCoord;                     \n"
                    + "varying vec2 vTextureCoord;                       \n"
                    + "void main() {                                     \n"
                    + "    gl_Position = aPosition;                      \n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}                                                 \n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;                                  \n"
                    + "varying vec2 vTextureCoord;                       \n"
                    + "uniform sampler2D sTexture;                       \n"
                    + "void main() {                                     \n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}                                                 \n";

    /**
     * 0 means creating the program failed or release() has run; both draw methods then return
     * without drawing.
     */
    private int mProgramHandle;
    private int muTexMatrixLoc;
    private int maPositionLoc;
    private int maTextureCoordLoc;
    // TEXTURE_2D uses only the first sampler.
    private int muSamplerYLoc;
    private int muSamplerULoc;
    /**
     * The U and V locations stay -1 for TEXTURE_2D; glUniform1i ignores location -1, so binding to
     * them would set nothing.
     */
    private int muSamplerVLoc;

    public Texture2dProgram(ProgramType programType) {
        if (programType == ProgramType.TEXTURE_YUV) {
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, GlUtil.YUV_FRAGMENT_SHADER);
        } else {
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        if (mProgramHandle == 0) {
            YMFLog.error(this, MODULE, "Texture2dProgram create program failed, type:" + programType);
            return;
        }
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        if (programType == ProgramType.TEXTURE_YUV) {
            muSamplerYLoc = GLES20.glGetUniformLocation(mProgramHandle, "sTextureY");
            muSamplerULoc = GLES20.glGetUniformLocation(mProgramHandle, "sTextureU");
            muSamplerVLoc = GLES20.glGetUniformLocation(mProgramHandle, "sTextureV");
        } else {
            muSamplerYLoc = GLES20.glGetUniformLocation(mProgramHandle, "sTexture");
            muSamplerULoc = -1;
            muSamplerVLoc = -1;
        }
        YMFLog.info(this, MODULE, "Texture2dProgram created, type:" + programType + " program:" + mProgramHandle);
    }

    /**
     * Deletes the program, so the context that created it must be current.
     */
    void release() {
        if (mProgramHandle != 0) {
            GLES20.glDeleteProgram(mProgramHandle);
            mProgramHandle = 0;
        }
    }

    /** Draws a TEXTURE_2D program's triangle strip with the texture bound to the given unit. */
    void draw(FloatBuffer vertexBuffer, int coordsPerVertex, int vertexCount, float[] texMatrix,
              FloatBuffer texBuffer, int textureId, int textureUnit) {
        if (mProgramHandle == 0) {
            return;
        }
        GLES20.glUseProgram(mProgramHandle);
        // Binds the texture to textureUnit and points the sampler at that same unit, replacing
        // whatever was bound there.
        GlUtil.bindTexture(textureUnit, textureId, muSamplerYLoc);
        drawArrays(vertexBuffer, coordsPerVertex, vertexCount, texMatrix, texBuffer);
    }

    /** Draws a TEXTURE_YUV program's triangle strip with the planes on units 0, 1 and 2. */
    void drawYUV(FloatBuffer vertexBuffer, int coordsPerVertex, int vertexCount, float[] texMatrix,
                 FloatBuffer texBuffer, int textureY, int textureU, int textureV) {
        if (mProgramHandle == 0) {
            return;
        }
        GLES20.glUseProgram(mProgramHandle);
        // The planes always take units 0, 1 and 2, replacing those units' earlier bindings.
        GlUtil.bindTexture(0, textureY, muSamplerYLoc);
        GlUtil.bindTexture(1, textureU, muSamplerULoc);
        GlUtil.bindTexture(2, textureV, muSamplerVLoc);
        drawArrays(vertexBuffer, coordsPerVertex, vertexCount, texMatrix, texBuffer);
    }

    private void drawArrays(FloatBuffer vertexBuffer, int coordsPerVertex, int vertexCount, float[] texMatrix,
                            FloatBuffer texBuffer) {
        // transpose is false, so texMatrix must be column-major, as android.opengl.Matrix
        // produces, with 16 floats from index 0.
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        // glVertexAttribPointer reads from each buffer's current position, so both are rewound in
        // case an earlier put or read left them elsewhere.
        vertexBuffer.position(0);
        texBuffer.position(0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        // Texture coordinates always take two floats per vertex, while positions use the caller's
        // coordsPerVertex; FullFrameRect passes 2 and a count of 4 for one quad.
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.checkGlErrorNoException("Texture2dProgram draw");

        // The arrays and the program are undone so that later GL code on the same context does not
        // inherit them.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glUseProgram(0);
    }
}
