package com.yy.videoplayer.vr;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.videoplayer.decoder.gles_decoder.GlUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Shows a 360-degree (equirectangular) YUV frame painted on the inside of a sphere, seen from its
 * centre through a perspective projection fitted to the viewport. The picture's centre lies
 * straight ahead (-Z), its top row at the north pole.
 */
public class VRLibrary {
    private static final String MODULE = "[Render  ]";

    private static final int STACKS = 32;   // latitude bands, pole to pole
    private static final int SLICES = 64;   // longitude segments, all the way round
    private static final float RADIUS = 1.0f;
    private static final float FOV_Y = 75.0f;
    private static final float NEAR = 0.1f;
    private static final float FAR = 10.0f;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;                                  \n"
                    + "uniform mat4 uTexMatrix;                          \n"
                    + "attribute vec4 aPosition;                         \n"
                    + "attribute vec4 aTextureCoord;                     \n"
                    + "varying vec2 vTextureCoord;                       \n"
                    + "void main() {                                     \n"
                    + "    gl_Position = uMVPMatrix * aPosition;         \n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}                                                 \n";

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoordBuffer;
    private ShortBuffer mIndexBuffer;
    private int mIndexCount = 0;

    private int mProgram = 0;
    private int maPositionLoc = -1;
    private int maTextureCoordLoc = -1;
    private int muMVPMatrixLoc = -1;
    private int muTexMatrixLoc = -1;
    private int muSamplerYLoc = -1;
    private int muSamplerULoc = -1;
    private int muSamplerVLoc = -1;

    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] mMVPMatrix = new float[16];

    private boolean mInitialized = false;

    public VRLibrary(Context context) {
        Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
        updateViewport(1, 1);
    }

    /**
     * Builds the sphere mesh.
     *
     * @param deferGL when true the GL program is created on the first drawFrame instead of now;
     *                either way it must happen on the GL thread.
     */
    public void initLibrary(boolean deferGL) {
        buildSphere();
        mInitialized = true;
        if (!deferGL) {
            createProgram();
        }
        YMFLog.info(this, MODULE, "VRLibrary initLibrary deferGL:" + deferGL + " indices:" + mIndexCount);
    }

    /** Fits the projection to a viewport of width x height. */
    public void updateViewport(int width, int height) {
        float aspect = (width > 0 && height > 0) ? (float) width / height : 1.0f;
        Matrix.perspectiveM(mProjectionMatrix, 0, FOV_Y, aspect, NEAR, FAR);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        YMFLog.info(this, MODULE, "VRLibrary updateViewport width:" + width + " height:" + height);
    }

    /**
     * Draws the Y, U, V planes on the sphere in the current viewport.
     *
     * @param texture   unused (only YUV planes are drawn); callers pass -1
     * @param texMatrix applied to the sphere's texture coordinates (t = 0 at the south pole)
     */
    public void drawFrame(int texture, float[] texMatrix, int textureY, int textureU, int textureV) {
        if (!mInitialized) {
            YMFLog.error(this, MODULE, "VRLibrary drawFrame before initLibrary");
            return;
        }
        if (mProgram == 0) {
            createProgram();
            if (mProgram == 0) {
                return;
            }
        }
        GLES20.glUseProgram(mProgram);

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);

        GlUtil.bindTexture(0, textureY, muSamplerYLoc);
        GlUtil.bindTexture(1, textureU, muSamplerULoc);
        GlUtil.bindTexture(2, textureV, muSamplerVLoc);

        mVertexBuffer.position(0);
        mTexCoordBuffer.position(0);
        mIndexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);
        GlUtil.checkGlErrorNoException("VRLibrary drawFrame");

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glUseProgram(0);
    }

    /** Deletes the program (on the GL thread) and drops the mesh. */
    public void destroyLibrary() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        mVertexBuffer = null;
        mTexCoordBuffer = null;
        mIndexBuffer = null;
        mIndexCount = 0;
        mInitialized = false;
        YMFLog.info(this, MODULE, "VRLibrary destroyLibrary");
    }

    private void createProgram() {
        mProgram = GlUtil.createProgram(VERTEX_SHADER, GlUtil.YUV_FRAGMENT_SHADER);
        if (mProgram == 0) {
            YMFLog.error(this, MODULE, "VRLibrary create program failed");
            return;
        }
        maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        muSamplerYLoc = GLES20.glGetUniformLocation(mProgram, "sTextureY");
        muSamplerULoc = GLES20.glGetUniformLocation(mProgram, "sTextureU");
        muSamplerVLoc = GLES20.glGetUniformLocation(mProgram, "sTextureV");
    }

    /**
     * A UV sphere of (STACKS + 1) x (SLICES + 1) vertices; the first and last columns coincide so
     * the texture wraps once. Texture s runs with longitude so that, seen from inside, it grows to
     * the right (s = 0.5 straight ahead at -Z); t runs from 0 at the south pole to 1 at the north.
     */
    private void buildSphere() {
        int vertexCount = (STACKS + 1) * (SLICES + 1);
        float[] vertices = new float[vertexCount * 3];
        float[] texCoords = new float[vertexCount * 2];
        int v = 0;
        int t = 0;
        for (int stack = 0; stack <= STACKS; stack++) {
            float tex = (float) stack / STACKS;
            double latitude = Math.PI * tex - Math.PI / 2;
            float y = (float) Math.sin(latitude);
            float ring = (float) Math.cos(latitude);
            for (int slice = 0; slice <= SLICES; slice++) {
                float s = (float) slice / SLICES;
                double longitude = 2 * Math.PI * s;
                vertices[v++] = (float) (-ring * Math.sin(longitude)) * RADIUS;
                vertices[v++] = y * RADIUS;
                vertices[v++] = (float) (ring * Math.cos(longitude)) * RADIUS;
                texCoords[t++] = s;
                texCoords[t++] = tex;
            }
        }

        short[] indices = new short[STACKS * SLICES * 6];
        int i = 0;
        for (int stack = 0; stack < STACKS; stack++) {
            for (int slice = 0; slice < SLICES; slice++) {
                short lowLeft = (short) (stack * (SLICES + 1) + slice);
                short lowRight = (short) (lowLeft + 1);
                short highLeft = (short) (lowLeft + SLICES + 1);
                short highRight = (short) (highLeft + 1);
                indices[i++] = lowLeft;
                indices[i++] = highLeft;
                indices[i++] = lowRight;
                indices[i++] = lowRight;
                indices[i++] = highLeft;
                indices[i++] = highRight;
            }
        }
        mIndexCount = indices.length;

        mVertexBuffer = GlUtil.createFloatBuffer(vertices);
        mTexCoordBuffer = GlUtil.createFloatBuffer(texCoords);
        mIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mIndexBuffer.put(indices).position(0);
    }
}
