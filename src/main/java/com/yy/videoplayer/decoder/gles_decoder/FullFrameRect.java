package com.yy.videoplayer.decoder.gles_decoder;

import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoSizeUtils;
import com.yy.videoplayer.utils.TextureRotationUtil;

import java.nio.FloatBuffer;

/**
 * A quad drawn with a Texture2dProgram into the current viewport. By default it covers the whole
 * viewport; in multi-video mode its vertices are fitted to the image by scale mode.
 */
public class FullFrameRect {
    private static final int COORDS_PER_VERTEX = 2;
    private static final int VERTEX_COUNT = 4;

    // Triangle-strip order: bottom-left, bottom-right, top-left, top-right.
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private Texture2dProgram mProgram;
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoordBuffer;
    private boolean mUseMultiVideoview = false;

    private int mImageWidth = 0;
    private int mImageHeight = 0;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private VideoConstant.ScaleMode mScaleMode = null;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        mVertexBuffer = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
        mTexCoordBuffer = GlUtil.createFloatBuffer(TextureRotationUtil.FULL_RECTANGLE_TEX_COORDS);
    }

    /** In multi-video mode upDateVertexCoord fits the quad to the image; otherwise it stays full. */
    public void setUseMultiVideoview(boolean useMultiVideoview) {
        mUseMultiVideoview = useMultiVideoview;
        if (!useMultiVideoview) {
            setVertices(FULL_RECTANGLE_COORDS);
            mScaleMode = null;
        }
    }

    /** Fits the quad to an image of imageWidth x imageHeight in a viewport of viewWidth x viewHeight. */
    public void upDateVertexCoord(int imageWidth, int imageHeight, int viewWidth, int viewHeight,
                                  VideoConstant.ScaleMode mode) {
        if (!mUseMultiVideoview) {
            return;
        }
        if (imageWidth == mImageWidth && imageHeight == mImageHeight && viewWidth == mViewWidth
                && viewHeight == mViewHeight && mode == mScaleMode) {
            return;
        }
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mScaleMode = mode;

        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            setVertices(FULL_RECTANGLE_COORDS);
            return;
        }
        VideoSizeUtils.Size size = VideoSizeUtils.CalcFitSize(imageWidth, imageHeight, viewWidth, viewHeight, mode);
        float left = -1.0f + 2.0f * size.x / viewWidth;
        float right = -1.0f + 2.0f * (size.x + size.width) / viewWidth;
        float bottom = -1.0f + 2.0f * size.y / viewHeight;
        float top = -1.0f + 2.0f * (size.y + size.height) / viewHeight;
        setVertices(new float[]{
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        });
    }

    /** Draws a 2D texture; textureUnit picks the unit it is bound to (negative means unit 0). */
    public void drawFrame(int textureId, float[] texMatrix, int textureUnit) {
        mProgram.draw(mVertexBuffer, COORDS_PER_VERTEX, VERTEX_COUNT, texMatrix, mTexCoordBuffer, textureId,
                textureUnit < 0 ? 0 : textureUnit);
    }

    /** Draws three luminance planes Y, U and V. */
    public void drawFrame(int textureY, int textureU, int textureV, float[] texMatrix) {
        mProgram.drawYUV(mVertexBuffer, COORDS_PER_VERTEX, VERTEX_COUNT, texMatrix, mTexCoordBuffer,
                textureY, textureU, textureV);
    }

    /**
     * @param doEglCleanup whether to delete the program too (needs its context current)
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    private void setVertices(float[] vertices) {
        mVertexBuffer.position(0);
        mVertexBuffer.put(vertices).position(0);
    }
}
