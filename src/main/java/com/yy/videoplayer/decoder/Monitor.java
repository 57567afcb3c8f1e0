package com.yy.videoplayer.decoder;

import android.opengl.GLES20;

import com.yy.videoplayer.decoder.gles_decoder.GlUtil;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.YSpVideoView;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Draws one video frame as a quad in the current viewport for GLVideoRenderMultiVideo. It owns
 * the frame textures (Y, U, V planes, or one RGB texture sampled through the Y unit), the quad's
 * vertex coordinates (fitted to the viewport by scale mode) and its texture coordinates (rotated
 * by orientation). All calls must come from the GL thread with the context current.
 */
public class Monitor {
    private static final String MODULE = "[Render  ]";

    private static final int INDEX_Y = 0;
    private static final int INDEX_U = 1;
    private static final int INDEX_V = 2;
    private static final int INDEX_RGB = 3;
    private static final int TEXTURE_COUNT = 4;

    private static final int POSITION_SIZE = 3;
    private static final int TEXCOORD_SIZE = 2;
    private static final int VERTEX_COUNT = 4;

    /**
     * Corners of the picture in clockwise order starting top-left, as texture coordinates. Rows
     * are uploaded top row first, so t = 0 is the picture's top.
     */
    private static final float[][] PICTURE_CORNERS = {{0f, 0f}, {1f, 0f}, {1f, 1f}, {0f, 1f}};
    // Screen corners, as indices into the clockwise order above, in triangle-strip order:
    // bottom-left, bottom-right, top-left, top-right.
    private static final int[] STRIP_CORNERS = {3, 2, 0, 1};

    // The quad's extent in normalized device coordinates (high edge, low edge) and its depth.
    private final float mHigh;
    private final float mLow;
    private final float mDepth;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoordBuffer;

    private final int[] mTextures = new int[TEXTURE_COUNT];
    private final int[] mTextureWidth = new int[TEXTURE_COUNT];
    private final int[] mTextureHeight = new int[TEXTURE_COUNT];
    private final int[] mTextureType = new int[TEXTURE_COUNT];

    private boolean mIsRGB = false;

    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;

    private YSpVideoView.OrientationType mOrientationType = YSpVideoView.OrientationType.Normal;
    private int mRotateAngle = 0;
    private boolean mNeedUpdate = true;

    /**
     * @param positionHandle the position attribute of the program the frames are drawn with
     * @param textureHandle  its texture-coordinate attribute
     * @param high           the quad's right and top edge in normalized device coordinates
     * @param low            the quad's left and bottom edge
     * @param depth          the quad's z
     */
    public Monitor(int positionHandle, int textureHandle, float high, float low, float depth) {
        mHigh = high;
        mLow = low;
        mDepth = depth;

        mVertexBuffer = GlUtil.createFloatBuffer(new float[POSITION_SIZE * VERTEX_COUNT]);
        mTexCoordBuffer = GlUtil.createFloatBuffer(new float[TEXCOORD_SIZE * VERTEX_COUNT]);
        updateCoords();

        GLES20.glGenTextures(TEXTURE_COUNT, mTextures, 0);
        for (int i = 0; i < TEXTURE_COUNT; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GlUtil.checkGlErrorNoException("Monitor create textures");
        YMFLog.info(this, MODULE, "Monitor position:" + positionHandle + " texture:" + textureHandle
                + " extent:" + low + "~" + high + " depth:" + depth);
    }

    /** The whole surface is the viewport: fit the frame into it. */
    public void setSize(int width, int height, VideoConstant.ScaleMode mode) {
        YMFLog.info(this, MODULE, "Monitor setSize width:" + width + " height:" + height + " mode:" + mode);
        mViewWidth = width;
        mViewHeight = height;
        mScaleMode = mode;
        updateCoords();
    }

    /**
     * @param angle       clockwise rotation of the picture: 0, 90, 180 or 270 (others are rounded)
     * @param updateNow   recompute the coordinates now; otherwise at the next size update
     */
    public void setOrientation(YSpVideoView.OrientationType type, int angle, boolean updateNow) {
        mOrientationType = type;
        mRotateAngle = ((((angle % 360) + 360) % 360 + 45) / 90 % 4) * 90;
        YMFLog.info(this, MODULE, "Monitor setOrientation type:" + type + " angle:" + mRotateAngle);
        if (updateNow) {
            updateCoords();
        } else {
            mNeedUpdate = true;
        }
    }

    /** Sets the program's format uniform: RGB sampling for frame formats 0 and 3, YUV otherwise. */
    public void setRenderFormat(int formatLocation, int frameFormat) {
        mIsRGB = (frameFormat == YYRenderFrameBuffer.FORMAT_RGB || frameFormat == YYRenderFrameBuffer.FORMAT_RGB565);
        GLES20.glUniform1f(formatLocation, mIsRGB ? VideoShader.FORMAT_RGB : VideoShader.FORMAT_YUV);
    }

    /** Refits the quad when the frame size, the viewport size or the mode changed. */
    public void updateRenderSizeIfNeedMultiVideo(int frameWidth, int frameHeight, int viewWidth, int viewHeight,
                                                 VideoConstant.ScaleMode mode) {
        if (!mNeedUpdate && frameWidth == mFrameWidth && frameHeight == mFrameHeight
                && viewWidth == mViewWidth && viewHeight == mViewHeight && mode == mScaleMode) {
            return;
        }
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mScaleMode = mode;
        updateCoords();
    }

    /** Uploads an RGB picture; glType is GL_UNSIGNED_BYTE (RGB888) or GL_UNSIGNED_SHORT_5_6_5. */
    public void updateAsRGB(int width, int height, int glType, Buffer data) {
        int position = data.position();
        data.position(0);
        upload(INDEX_RGB, GLES20.GL_RGB, glType, width, height, data);
        data.position(position);
    }

    /** Uploads the Y, U and V planes of the buffer's current frame. */
    public void updateAsYUV(YYRenderFrameBuffer frameBuffer) {
        Buffer data = frameBuffer.getFrame();
        int position = data.position();
        uploadPlane(INDEX_Y, data, frameBuffer.getOffsetY(), frameBuffer.getWidthY(), frameBuffer.getHeightY());
        uploadPlane(INDEX_U, data, frameBuffer.getOffsetU(), frameBuffer.getWidthUV(), frameBuffer.getHeightUV());
        uploadPlane(INDEX_V, data, frameBuffer.getOffsetV(), frameBuffer.getWidthUV(), frameBuffer.getHeightUV());
        data.position(position);
    }

    /** Draws the quad with the uploaded textures through the program currently in use. */
    public void refresh(int positionHandle, int textureHandle, int sampleY, int sampleU, int sampleV) {
        if (mIsRGB) {
            bindTexture(0, mTextures[INDEX_RGB]);
        } else {
            bindTexture(0, mTextures[INDEX_Y]);
            bindTexture(1, mTextures[INDEX_U]);
            bindTexture(2, mTextures[INDEX_V]);
        }
        GLES20.glUniform1i(sampleY, 0);
        GLES20.glUniform1i(sampleU, 1);
        GLES20.glUniform1i(sampleV, 2);

        mVertexBuffer.position(0);
        mTexCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, POSITION_SIZE, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(textureHandle, TEXCOORD_SIZE, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        GlUtil.checkGlErrorNoException("Monitor refresh");
    }

    public void destroy(int positionHandle, int textureHandle) {
        if (positionHandle >= 0) {
            GLES20.glDisableVertexAttribArray(positionHandle);
        }
        if (textureHandle >= 0) {
            GLES20.glDisableVertexAttribArray(textureHandle);
        }
        GLES20.glDeleteTextures(TEXTURE_COUNT, mTextures, 0);
        for (int i = 0; i < TEXTURE_COUNT; i++) {
            mTextures[i] = 0;
            mTextureWidth[i] = 0;
            mTextureHeight[i] = 0;
            mTextureType[i] = 0;
        }
        YMFLog.info(this, MODULE, "Monitor destroy");
    }

    private void uploadPlane(int index, Buffer data, int offset, int width, int height) {
        data.position(offset);
        upload(index, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, width, height, data);
    }

    private void upload(int index, int format, int type, int width, int height, Buffer data) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
        // Rows are tightly packed (luminance planes and RGB rows need not be 4-byte multiples).
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        if (mTextureWidth[index] == width && mTextureHeight[index] == height && mTextureType[index] == type) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, format, type, data);
            GlUtil.checkGlErrorNoException("Monitor glTexSubImage2D");
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, type, data);
            GlUtil.checkGlErrorNoException("Monitor glTexImage2D");
            mTextureWidth[index] = width;
            mTextureHeight[index] = height;
            mTextureType[index] = type;
        }
    }

    private static void bindTexture(int unit, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    /**
     * Rotation applies when forced, or when automatic and the frame's portrait/landscape shape
     * differs from the viewport's.
     */
    private boolean rotationApplies() {
        if (mOrientationType == YSpVideoView.OrientationType.Force) {
            return true;
        }
        return mOrientationType == YSpVideoView.OrientationType.Auto
                && (mFrameWidth < mFrameHeight) != (mViewWidth < mViewHeight);
    }

    /** Recomputes the vertex coordinates (fit) and texture coordinates (rotation). */
    private void updateCoords() {
        mNeedUpdate = false;
        int angle = rotationApplies() ? mRotateAngle : 0;
        boolean swap = (angle == 90 || angle == 270);

        // Screen corner i (clockwise from top-left) shows picture corner i - angle / 90, which
        // turns the picture clockwise by the angle.
        int steps = angle / 90;
        float[] texCoords = new float[TEXCOORD_SIZE * VERTEX_COUNT];
        for (int i = 0; i < VERTEX_COUNT; i++) {
            float[] corner = PICTURE_CORNERS[(STRIP_CORNERS[i] - steps + 4) % 4];
            texCoords[i * TEXCOORD_SIZE] = corner[0];
            texCoords[i * TEXCOORD_SIZE + 1] = corner[1];
        }

        float left = mLow;
        float right = mHigh;
        float bottom = mLow;
        float top = mHigh;
        if (mFrameWidth > 0 && mFrameHeight > 0 && mViewWidth > 0 && mViewHeight > 0) {
            VideoSizeUtils.Size size = VideoSizeUtils.CalcFitSize(swap ? mFrameHeight : mFrameWidth,
                    swap ? mFrameWidth : mFrameHeight, mViewWidth, mViewHeight, mScaleMode);
            left = toDevice(size.x, mViewWidth);
            right = toDevice(size.x + size.width, mViewWidth);
            bottom = toDevice(size.y, mViewHeight);
            top = toDevice(size.y + size.height, mViewHeight);
        }
        float[] vertices = {
                left, bottom, mDepth,
                right, bottom, mDepth,
                left, top, mDepth,
                right, top, mDepth,
        };

        mVertexBuffer.position(0);
        mVertexBuffer.put(vertices).position(0);
        mTexCoordBuffer.position(0);
        mTexCoordBuffer.put(texCoords).position(0);
    }

    /** Maps a pixel offset within the viewport onto the quad's extent. */
    private float toDevice(int pixel, int viewSize) {
        return mLow + (mHigh - mLow) * pixel / viewSize;
    }
}
