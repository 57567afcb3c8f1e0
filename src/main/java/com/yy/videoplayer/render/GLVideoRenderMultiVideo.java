/*
 * Draws several decoded video streams into one GLSurfaceView, each slot in its own viewport
 * rectangle, on top of an optional background bitmap. The layout comes from one of two sources. A
 * rows-by-columns grid is cut by updateVideoPosition whenever the surface changes. Otherwise a
 * YMultiVideoViewParams gives top-left-origin rectangles that updateVideoLayout flips into GL's
 * bottom-left viewport coordinates. Per-slot arrays (frame buffers, stream ids, counters,
 * positions) are shared between caller threads and the GL thread, and most access to them
 * synchronizes on the renderer. onSurfaceCreated builds the shader and Monitor, and
 * onSurfaceChanged sizes the viewport and layout. onDrawFrame then paints the background and hands
 * each slot not marked -1 to drawCurrentFrame, which uploads, draws and reports statistics.
 */
package com.yy.videoplayer.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import com.yy.videoplayer.decoder.CatchError;
import com.yy.videoplayer.decoder.Monitor;
import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.SmoothnessCounter;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoShader;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.utils.GLShaderProgram;
import com.yy.videoplayer.utils.GLUtil;
import com.yy.videoplayer.utils.TextureRotationUtil;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.videoview.VideoPosition;
import com.yy.videoplayer.videoview.YMultiVideoViewParams;
import com.yy.videoplayer.videoview.YSpVideoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The Renderer callbacks run on the GL thread, while the public link, layout and scale methods are
 * called from other threads and meet the GL thread on this object's monitor.
 */
public class GLVideoRenderMultiVideo implements GLSurfaceView.Renderer {
    
    /**
     * Paints one 2D texture across whatever viewport is currently set, through a pass-through
     * shader and a fixed full-screen quad.
     */
    private class BackGround {
        public BackGround(int width, int height) {
            mWidth = width;
            mHight = height;
            mShaderProgram = new GLShaderProgram();
            // The only constructor call is inside onDrawFrame, so setProgram runs on the GL thread
            // while its context is current.
            mShaderProgram.setProgram(vertexShader, fragmentShader);

            // GL reads vertex data from native memory, so the buffer is direct and in native byte
            // order, at 4 bytes per float.
            mMasterVertexBuffer = ByteBuffer
                    .allocateDirect(CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // put leaves the position at the end, and GL reads from the current position, so it is
            // rewound to 0.
            mMasterVertexBuffer.put(CUBE).position(0);

            // The capacity comes from FULL_RECTANGLE_TEX_COORDS but the data from
            // TEXTURE_NO_ROTATION. put throws BufferOverflowException if the second table is the
            // longer one.
            mGLTextureBuffer = ByteBuffer
                    .allocateDirect(TextureRotationUtil.FULL_RECTANGLE_TEX_COORDS.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
        }

        public void draw(int texture_background) {
            mShaderProgram.useProgram();
            // The sampler reads unit mBackgoundTextureLayer (4), the unit on which
            // genTextureWithBitmap bound the background texture.
            mShaderProgram.setUniformTexture("uTexture0", mBackgoundTextureLayer, texture_background,
                    GLES20.GL_TEXTURE_2D);
            
            // Both buffers are rewound on every draw, so the attribute pointers start at the first
            // vertex even if an earlier use moved a position.
            mMasterVertexBuffer.position(0);
            mGLTextureBuffer.position(0);

            mShaderProgram.setVertexAttribPointer("aPosition", 2, GLES20.GL_FLOAT, false, 0,
                    mMasterVertexBuffer);
            mShaderProgram.setVertexAttribPointer("aTextureCoord", 2, GLES20.GL_FLOAT, false, 0,
                    mGLTextureBuffer);

            // Four vertices in strip order (bottom-left, bottom-right, top-left, top-right) give
            // two triangles that cover the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Unbinding the program leaves no program bound when drawCurrentFrame calls
            // mVideoShader.use for the video slots.
            GLES20.glUseProgram(0);
        }

        /**
         * Frees the GL program, so it belongs on the GL thread. The null check makes a second call
         * do nothing, and surfaceDestroyed drops the whole object afterwards.
         */
        public void release() {
            if (mShaderProgram != null) {
                mShaderProgram.destory();
                mShaderProgram = null;
            }
        }

        /**
         * Eight floats make four clip-space corners of two components each, matching the size 2
         * that draw passes for aPosition.
         */
        final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,};

        /**
         * Passes the position through untouched, so the quad fills exactly the viewport that
         * onDrawFrame set for the background.
         */
        public static final String vertexShader =
                "attribute vec4 aPosition;          \n"
                        + "attribute vec4 aTextureCoord;      \n"
                        + "varying vec2 vTexCoord;            \n"
                        + "void main()                        \n"
                        + "{                                  \n"
                        + "    gl_Position = aPosition;       \n"
                        + "    vTexCoord = aTextureCoord.xy;  \n"
                        + "}";

        /**
         * Writes the sampled texel as it is, with no colour conversion or blending of its own.
         */
        public static final String fragmentShader =
                "precision mediump float;                                           \n"
                        + "varying vec2 vTexCoord;                                            \n"
                        + "uniform sampler2D uTexture0;                                       \n"
                        + "void main()                                                        \n"
                        + "{                                                                  \n"
                        + "    vec4 color = texture2D(uTexture0, vTexCoord);                  \n"
                        + "    gl_FragColor = color; //vec4(color.y, color.y, color.y, 1.0);  \n"
                        + "}";

        GLShaderProgram mShaderProgram;
        private int mWidth;
        private int mHight;
        FloatBuffer mMasterVertexBuffer;
        FloatBuffer mGLTextureBuffer;
    }
    
    /**
     * Exists only between init and destroy on the GL thread. setOrientation checks it for null,
     * while onSurfaceChanged relies on onSurfaceCreated having run first.
     */
    private Monitor mMonitor;
    private VideoShader mVideoShader;
    PlayNotify playNotify;
    /**
     * Prefix that setThreadName gives the GL thread, followed by the thread id.
     */
    private final String mRenderName = "GLThread YYSDKGLVideoRender";
    /**
     * The orientation and angle are kept here so onSurfaceChanged can apply them again,
     * immediately, to the Monitor it sizes.
     */
    YSpVideoView.OrientationType mOrientationType = YSpVideoView.OrientationType.Normal;
    int mRotateAngle = 0;

    private BackGround mBackground;
    /**
     * Built with 5 * 1000L = 5000 and reset to its initial state by every onSurfaceCreated. It is
     * shared by all slots and fed once per changed frame with that slot's stream id.
     */
    private SmoothnessCounter mSmoothnessCounter = new SmoothnessCounter(5 * 1000L);

    /**
     * One buffer per slot, indexed like every other per-slot array. release sets it to null, and
     * init and getBitmapExt treat null as the released state.
     */
    private YYRenderFrameBuffer[] mFrameBuffer;
    /**
     * Set by onSurfaceChanged and cleared once drawCurrentFrame draws a complete frame.
     */
    private boolean mNeedRepaint = false;
    private long[] mUserGroupId;
    /**
     * Slot states: 0 right after the arrays are allocated (never linked), the stream id once
     * linked, and -1 after unLinkFromStream. onDrawFrame skips only -1.
     */
    private long[] mStreamId;
    /**
     * Logging period for the success and failure counters. The check uses the value before the
     * increment, so the logged counts are 1, 501, 1001 and so on.
     */
    private static final int VIDEO_DATA_LOG = 500;
    private long[] mVideoDataCnt;
    private long[] mRenderFailCnt;

    /**
     * mRenderCnt, mCurTime and mLastTime hold each slot's frame-rate window, whose count
     * drawCurrentFrame reports and then zeroes.
     */
    private int[] mRenderCnt;
    private long[] mCurTime;
    private long[] mLastTime;
    /**
     * Each slot's scale mode is passed to Monitor.updateRenderSizeIfNeedMultiVideo. New slots
     * start as AspectFit.
     */
    VideoConstant.ScaleMode[] mScaleMode;
    /**
     * Non-zero only from the grid constructor. onSurfaceChanged picks the grid path on non-zero,
     * and handleUpdateMultiVideoViewParams sets it to 0 for good.
     */
    private int mRowCnt = 0;
    private int mColCnt = 0;
    private int mTotalVideoCnt = 0;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    /**
     * Rectangles in GL viewport coordinates, with the origin at the bottom-left, used directly by
     * glViewport.
     */
    private VideoPosition[] mDrawPosition;
    /**
     * The caller's rectangles as given, top-left origin. updateVideoLayout flips them from this
     * array, and init rebuilds the slots from it after release.
     */
    private VideoPosition[] originposition;
    private Bitmap mBackgroundBitmap = null;
    /**
     * -1 means no GL texture yet. onDrawFrame creates it from mBackgroundBitmap, and
     * surfaceDestroyed deletes it and sets -1 again.
     */
    private int mBackgroundTexture = -1;
    /**
     * Texture unit index, so the background texture is bound on GL_TEXTURE0 + 4.
     */
    private static final int mBackgoundTextureLayer = 4;
    private VideoPosition mBackGroundPosition;
    private VideoPosition originBackGroundPosition;

    /**
     * Set by stopRender and destroy, cleared by init. onDrawFrame reads it outside the lock and
     * returns before clearing the screen when it is set.
     */
    private boolean mStopRender = false;
    private boolean bGPUFormatConvert = false;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    /** 是否第一次见到视频帧 */
    private boolean[] mFirstFrameSeeFlag;
    
    /**
     * Cuts the view into an equal grid: mRowCnt cells across the width and mColCnt down the
     * height, filled left to right, top row first. With a 1080x1920 view, mRowCnt 2 and mColCnt 3,
     * each cell is 540x640. Slots 0 and 1 get y 1280 at x 0 and 540, slots 2 and 3 get y 640, and
     * slots 4 and 5 get y 0. Integer division drops the remainder, so 1000 / 3 leaves one pixel
     * column unused. It writes mRowCnt * mColCnt entries, which is the array length the grid
     * constructor allocated. A zero mColCnt would throw ArithmeticException.
     */
    public void updateVideoPosition() {
        int videoId = 0;
        int width_offset = (mViewWidth / mRowCnt);
        int height_offset = (mViewHeight / mColCnt);
        int i = 0;
        int j = 0;
        int x = 0;
        int y = 0;
        int w = width_offset;
        int h = height_offset;
        // The GL viewport origin is the bottom-left corner, so the top grid row starts one cell
        // height below the view's top.
        y += mViewHeight - h;

        YMFLog.info(this, "[Render  ]", "updateVideoPosition mViewWidth:" + mViewWidth +  "mViewHeight:" + mViewHeight + " x:" + x 
                + " y:" + y + " width:" + w + " height:" + h);
        // Y显示下对上        
        for (i = 0; i < mColCnt; i++) {
            for (j = 0; j < mRowCnt; j++) {
                mDrawPosition[videoId].mIndex = videoId;
                mDrawPosition[videoId].mX = x;
                mDrawPosition[videoId].mY = y;
                mDrawPosition[videoId].mWidth = w;
                mDrawPosition[videoId].mHeight = h;
                YMFLog.info(this, "[Render  ]", "updateVideoPosition videoIndex:" + videoId + " x:" + 
                mDrawPosition[videoId].mX + " y:" + mDrawPosition[videoId].mY + " w:"+ mDrawPosition[videoId].mWidth 
                + " h:" + mDrawPosition[videoId].mHeight);

                videoId++;
                x += width_offset;

            }
            // At the end of a grid row, x returns to the left edge and y moves one cell down.
            x = 0;
            y -= height_offset;

        }
    }
    /**
     * Builds the slots from caller-supplied rectangles. At this point mDrawPosition still holds
     * the caller's unflipped values, because nothing flips them before the first onSurfaceChanged.
     */
    public GLVideoRenderMultiVideo(PlayNotify playNotify,
                                   boolean GPUFormatConvert, YMultiVideoViewParams params) {
        this.playNotify = playNotify;
        this.bGPUFormatConvert = GPUFormatConvert;
        initParams(params);
      //通知外部原始位置和大小
        StateMonitor.NotifyMultiVideoOriginPosition(mDrawPosition, mBackGroundPosition);
    }

    
    /**
     * Grid constructor: slots are filled by linkToStream, and the background bitmap is uploaded
     * lazily by onDrawFrame.
     */
    public GLVideoRenderMultiVideo(PlayNotify playNotify,
            boolean GPUFormatConvert, int row_count, int col_count, Bitmap bitmap) {
        this.playNotify = playNotify;
        this.bGPUFormatConvert = GPUFormatConvert;
        mRowCnt = row_count;
        mColCnt = col_count;
        // onSurfaceChanged cuts the grid with updateVideoPosition, the background over the whole
        // surface.
        mTotalVideoCnt = mRowCnt * mColCnt;

        // Every per-slot array has exactly mTotalVideoCnt entries. Callers pass an index into all
        // of them at once, so their lengths must stay equal.
        mDrawPosition = new VideoPosition[mTotalVideoCnt];
        originposition = new VideoPosition[mTotalVideoCnt];
        mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];
        mFrameBuffer = new YYRenderFrameBuffer[mTotalVideoCnt];

        mVideoDataCnt = new long[mTotalVideoCnt];  //视频数据的帧数
        mRenderFailCnt = new long[mTotalVideoCnt]; //视频帧数据绘制的总失败次数
        mRenderCnt = new int[mTotalVideoCnt];
        mCurTime = new long[mTotalVideoCnt];
        mLastTime = new long[mTotalVideoCnt];
        mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
        for (int i = 0; i < mTotalVideoCnt; i++) {
            mFrameBuffer[i] = new YYRenderFrameBuffer(GPUFormatConvert);
            mDrawPosition[i] = new VideoPosition();
            originposition[i] = new VideoPosition();
            mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;
            mVideoDataCnt[i] = 0;  // 视频帧数计数
            mRenderFailCnt[i] = 0; //视频帧处理失败的计数
            mRenderCnt[i] = 0;
            mCurTime[i] = 0;
            mLastTime[i] = 0;
            mFirstFrameSeeFlag[i] = false;
        }

        mStreamId = new long[mTotalVideoCnt];
        mUserGroupId = new long[mTotalVideoCnt];
        mRenderCnt = new int[mTotalVideoCnt];

        mBackgroundBitmap = bitmap;
        // Zero-sized until onSurfaceChanged stretches it over the whole surface.
        mBackGroundPosition = new VideoPosition();
        originBackGroundPosition = new VideoPosition();
    }

    /**
     * Rebuilds every per-slot array from params. Callers hold the lock. params.mDrawPosition needs
     * at least mTotalVideoCnt entries. Each entry is copied twice, into the working mDrawPosition
     * and the kept originposition. The arrays are new, so stream ids restart at 0 and all counters
     * and first-frame flags are cleared.
     */
    private void initParams(YMultiVideoViewParams params) {

        YMFLog.info(this, "[Render  ]", "handleUpdateMultiVideoViewParams begin...");
        // The old frame buffers are released, which unlinks their streams, before new ones replace
        // them.
        for (int i = 0; mFrameBuffer != null && i < mFrameBuffer.length; i++) {
            // On first construction mFrameBuffer is still null, and the loop condition skips the
            // release.
            if (mFrameBuffer[i] != null)
                mFrameBuffer[i].release();
        }
        mTotalVideoCnt = params.mTotalVideoCnt;
        mDrawPosition = new VideoPosition[mTotalVideoCnt];
        originposition= new VideoPosition[mTotalVideoCnt];
        mFrameBuffer = new YYRenderFrameBuffer[mTotalVideoCnt];
        mVideoDataCnt = new long[mTotalVideoCnt];
        mRenderFailCnt = new long[mTotalVideoCnt];
        mRenderCnt = new int[mTotalVideoCnt];
        mCurTime = new long[mTotalVideoCnt];
        mLastTime = new long[mTotalVideoCnt];
        mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
        mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];
        for (int i = 0; i < mTotalVideoCnt; i++) {
            // Reads bGPUFormatConvert rather than a parameter, so the constructor and init set it
            // before calling here.
            mFrameBuffer[i] = new YYRenderFrameBuffer(bGPUFormatConvert);
            mDrawPosition[i] = new VideoPosition();
            originposition[i] = new VideoPosition();
            YMultiVideoViewParams.clonePosition(params.mDrawPosition[i], mDrawPosition[i]);
            YMultiVideoViewParams.clonePosition(params.mDrawPosition[i], originposition[i]);
            mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;
            mVideoDataCnt[i] = 0;
            mRenderFailCnt[i] = 0;
            mRenderCnt[i] = 0;
            mCurTime[i] = 0;
            mLastTime[i] = 0;
            mFirstFrameSeeFlag[i] = false;
        }

        mStreamId = new long[mTotalVideoCnt];
        mUserGroupId = new long[mTotalVideoCnt];
        mRenderCnt = new int[mTotalVideoCnt];

        mBackgroundBitmap = params.background;
        mBackGroundPosition = new VideoPosition();
        originBackGroundPosition = new VideoPosition();

        // Without a bitmap both background rectangles stay at zero size.
        if (mBackgroundBitmap != null) {
            YMultiVideoViewParams.clonePosition(params.backgroudPosition, originBackGroundPosition);
            YMultiVideoViewParams.clonePosition(params.backgroudPosition, mBackGroundPosition);
        }
    }

    /**
     * Applies a new layout from a caller thread. params must not be null, because a null value
     * takes the else branch, whose first access throws NullPointerException. The new rectangles
     * take effect at once through updateVideoLayout, using the last surface size.
     */
    public void handleUpdateMultiVideoViewParams(YMultiVideoViewParams params) {

        synchronized (this) {
            // A new slot count releases the old frame buffers and reallocates every per-slot
            // array. That resets the stream ids to 0 and clears all links and counters. With the
            // same count, positions are updated in place and links survive.
            if (params != null && params.mTotalVideoCnt != mTotalVideoCnt) {
                initParams(params);
                // If the texture already exists it is refilled here. Otherwise onDrawFrame creates
                // it from the new bitmap on its next frame.
                if (mBackgroundBitmap != null && mBackgroundTexture >= 0) {
                    GLUtil.updateTextureWithBitmap(mBackgroundTexture, mBackgroundBitmap);
                }
            } else {
                //图片资源变了
                if (params.background != null) {
                    // A null background in params keeps the previous bitmap and texture, but the
                    // background rectangle below is still replaced.
                    mBackgroundBitmap = params.background;
                    if (mBackgroundBitmap != null) {
                        if (mBackgroundTexture >= 0) {
                            GLUtil.updateTextureWithBitmap(mBackgroundTexture, mBackgroundBitmap);
                        }
                    }
                }
                YMultiVideoViewParams.clonePosition(params.backgroudPosition, originBackGroundPosition);

                for (int i = 0; i < mTotalVideoCnt; i++) {
                    YMultiVideoViewParams.clonePosition(params.mDrawPosition[i], mDrawPosition[i]);
                    YMultiVideoViewParams.clonePosition(params.mDrawPosition[i], originposition[i]);
                }
            }
            //重新设置videoview的大小
            mRowCnt = 0; // a given layout ends the grid of the rows-and-columns constructor
            // Before the first onSurfaceChanged, mViewHeight is 0, so flipped y values are
            // negative until the surface size arrives and this runs again.
            this.updateVideoLayout();

        }
        //通知外部原始位置和大小
        StateMonitor.NotifyMultiVideoOriginPosition(originposition, originBackGroundPosition);
    }

    /**
     * Brings back slots after release, using the last layout given. A null mFrameBuffer marks the
     * released state, so on a live renderer only playNotify changes.
     */
    public void init(PlayNotify playNotify, boolean GPUFormatConvert) {
        this.playNotify = playNotify;
        synchronized (this) {
            // A released renderer gets its slots again, in the layout it was last given.
            if (mFrameBuffer == null) {
                bGPUFormatConvert = GPUFormatConvert;
                YMultiVideoViewParams params = new YMultiVideoViewParams();
                params.mTotalVideoCnt = mTotalVideoCnt;
                // initParams replaces originposition with a new array but copies from this old
                // one, which params still references. That keeps the saved rectangles. They return
                // unflipped in mDrawPosition until the next layout update or surface change.
                params.mDrawPosition = originposition;
                params.background = mBackgroundBitmap;
                params.backgroudPosition = originBackGroundPosition;
                initParams(params);
            }
        }
    }

    /**
     * Snapshot of one slot as RGB565. Returns null when released or when the index is at or above
     * the slot count. A slot with a non-zero id and available picture data gives a bitmap of the
     * frame's size. A never-linked slot (id 0) gives a black bitmap of the slot's draw size. Any
     * other case, including an unlinked slot with id -1, gives null. A negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public Bitmap getBitmapExt(int videoIndex) {
        synchronized (this) {
            if (mFrameBuffer == null) {
                return null;
            }
            if (videoIndex >= this.mTotalVideoCnt) {
                return null;
            }
            YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
            // Short-circuit evaluation reads picture data only for slots with a non-zero stream
            // id.
            if (mStreamId[videoIndex] != 0 && mFrameBuffer[videoIndex].GetCurrentPictureDataRGB565(img)) {
                Bitmap bmp =
                        Bitmap.createBitmap(img.mWidth, img.mHeight, Bitmap.Config.RGB_565);
                if (bmp != null) {
                    // copyPixelsFromBuffer needs at least width * height * 2 bytes for RGB_565 and
                    // throws if the data is shorter.
                    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(img.mData));
                } else {
                    YMFLog.error(this, "[Render  ]", "Bitmap.createBitmap failed!");
                }
                return bmp;
            } else {
                if (mStreamId[videoIndex] == 0) {

                    Bitmap bitmap = Bitmap.createBitmap(mDrawPosition[videoIndex].mWidth,
                            mDrawPosition[videoIndex].mHeight,
                            Bitmap.Config.RGB_565);
                    if (bitmap != null) {
                        bitmap.eraseColor(Color.BLACK);

                    } else {
                        YMFLog.error(this, "[Render  ]", "Bitmap.createBitmap failed!");
                    }
                    
                    YMFLog.info(this, "[Render  ]", "getBitmapExt black ");
                    return bitmap;
                } else {
                    YMFLog.error(this, "[Render  ]", "getBitmapExt SOMETHING WRONG!"
                            + mStreamId[videoIndex]);
                    return null;
                }
            }
        }
    }

    /**
     * Like getBitmapExt, but always for slot 0, and it returns null when no picture data is
     * available.
     */
    public Bitmap getBitmap() {
        synchronized (this) {
            YYRenderFrameBuffer.RGB565ImageWithNoPadding img = new YYRenderFrameBuffer.RGB565ImageWithNoPadding();
            if (mFrameBuffer[0].GetCurrentPictureDataRGB565(img)) {
                Bitmap bmp =
                        Bitmap.createBitmap(img.mWidth, img.mHeight, Bitmap.Config.RGB_565);
                if (bmp != null) {
                    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(img.mData));
                } else {
                    YMFLog.error(this, "[Render  ]", "Bitmap.createBitmap failed!");
                }
                return bmp;
            } else {
                return null;
            }
        }
    }

    /**
     * Changes only slot 0 and always reports success. onSurfaceChanged also passes slot 0's mode
     * to Monitor.setSize.
     */
    public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
        synchronized (this) {
            mScaleMode[0] = scaleMode;
        }
        return true;
    }
    
    public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {

        // The range check runs before taking the lock. Out-of-range indices return false and
        // change nothing.
        if (videoIndex >= 0 && videoIndex < mTotalVideoCnt) {
            synchronized (this) {
                mScaleMode[videoIndex] = scaleMode;
            }
            return true;
        }

        return false;
    }

    public VideoConstant.ScaleMode getScaleMode() {
        // Slot 0 only. It is read without the lock.
        return mScaleMode[0];
    }

    public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {

        // Out-of-range indices get the default AspectFit instead of an exception.
        if (videoIndex >= 0 && videoIndex < mTotalVideoCnt) {
            return mScaleMode[videoIndex];
        }

        return VideoConstant.ScaleMode.AspectFit;
    }

    
    /**
     * The values are stored even when no Monitor exists yet. onSurfaceChanged forwards them later
     * with adjustImmediately set to true.
     */
    public void setOrientation(YSpVideoView.OrientationType orientationType, int rotateAngle,
                               boolean adjustImmediately) {
        synchronized (this) {
            //调整方向
            mOrientationType = orientationType;
            mRotateAngle = rotateAngle;
            if (null != mMonitor) {
                mMonitor.setOrientation(orientationType, rotateAngle, adjustImmediately);
            }
        }
    }

    /**
     * Indices at or above the slot count are ignored. A negative index throws. The ids are
     * recorded before the slot's frame buffer is linked, so onDrawFrame and the statistics use
     * this stream id for the slot.
     */
    public void linkToStream(long userGroupId, long streamId, int videoIndex) {
        synchronized (this) {
            if(videoIndex >= mTotalVideoCnt) {
                return;
            }
            mUserGroupId[videoIndex] = userGroupId;
            mStreamId[videoIndex] = streamId;
            mFrameBuffer[videoIndex].linkToStream(userGroupId, streamId);
        }
    }

    /**
     * Marks the slot -1, which makes onDrawFrame stop drawing it. The pts notification for the
     * stream runs after the lock is released.
     */
    public void unLinkFromStream(long userGroupId, long streamId, int videoIndex) {
        synchronized (this) {

            if(videoIndex >= mTotalVideoCnt) {
                return;
            }

            mFrameBuffer[videoIndex].unLinkFromStream(userGroupId, streamId);
            mUserGroupId[videoIndex] = -1;
            mStreamId[videoIndex] = -1;
        }
        StateMonitor.NotifyClearPts(streamId);

    }

    /**
     * Slot 0's buffer only. It throws NullPointerException after release has set the array to
     * null.
     */
    public YYRenderFrameBuffer getRenderFrameBuffer() {
        return mFrameBuffer[0];
    }

    /**
     * Only raises the flag. Drawing stops from the next onDrawFrame, and a later onSurfaceCreated
     * clears it again through init.
     */
    public void stopRender() {
        YMFLog.info(this, "[Render  ]", "stopRender...");
        mStopRender = true;
    }

    /**
     * Frees the frame buffers and the working rectangles but keeps originposition, the background
     * bitmap and mTotalVideoCnt for init. GL objects are left for destroy and surfaceDestroyed,
     * which run on the GL thread.
     */
    public void release() {
        synchronized (this) {
            stopRender();
            for (int i = 0; i < mTotalVideoCnt; i++) {
                if (mFrameBuffer != null && mFrameBuffer[i] != null) {
                    mFrameBuffer[i].release();
                    mFrameBuffer[i] = null;
                }
                if (mDrawPosition != null && mDrawPosition[i] != null)
                    mDrawPosition[i] = null;
            }
            mFrameBuffer = null;
        }
    }
    
    /**
     * GLSurfaceView names its thread "GLThread <id>". This renames it once to mRenderName plus the
     * id, and the equality check avoids setting the same name again.
     */
    private void setThreadName() {
        Thread currThread = Thread.currentThread();
        String name = currThread.getName();
        String threadName = mRenderName + " " + currThread.getId();
        if (name.startsWith("GLThread") && !name.equals(threadName)) {
            currThread.setName(threadName);
        }
    }

    /**
     * surface创建好时，调用此函数。
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a fresh context, so destroy drops the previous shader and
        // Monitor before init builds new ones in the current context and clears the stop flag.
        YMFLog.info(this, "[Render  ]", "GLVideoRender surface created");
        synchronized (this) {
            setThreadName();
            destroy();
            init();
            mSmoothnessCounter.ResetToInitialState();
        }
    }

    /**
     * Frees the background program and texture, so it belongs on the GL thread while the context
     * is current. The next onDrawFrame rebuilds both, because mBackground becomes null and
     * mBackgroundTexture becomes -1.
     */
    public void surfaceDestroyed() {
    	YMFLog.info(this, "[Render  ]", "GLVideoRender surface destory ");
    	if (mBackground != null) {
			mBackground.release();
			mBackground = null;
		}
    	
    	if (mBackgroundTexture > 0) {
			int[] mTextures = new int[1];
			mTextures[0] = mBackgroundTexture;
			GLES20.glDeleteTextures(1, mTextures, 0);
			mBackgroundTexture = -1;
		}
    	YMFLog.info(this, "[Decoder ]", "surfaceDestroyed done.");
    }

    /**
     * Maps caller rectangles to GL coordinates as y' = viewHeight - y - height. For a 1920-high
     * view, a slot at y 100 with height 480 gets y' 1340. x, width and height are copied
     * unchanged.
     */
    private void updateVideoLayout() {

        // 单路视频且宽高均为-2时铺满整个view
        if (mTotalVideoCnt == 1 && originposition[0].mWidth == -2 && originposition[0].mHeight == -2) {
            // One slot whose width and height are both -2 fills the whole view. The background
            // keeps its x and size, and only its y is set to 0.
            if (mDrawPosition != null && mDrawPosition[0] != null) {
                mDrawPosition[0].mX = 0;
                mDrawPosition[0].mY = 0;
                mDrawPosition[0].mWidth = mViewWidth;
                mDrawPosition[0].mHeight = mViewHeight;
                mBackGroundPosition.mY = 0;
            }
        } else {

            for (int i = 0; i < mTotalVideoCnt; i++) {
                if (mDrawPosition != null && mDrawPosition[i] != null) {

                    mDrawPosition[i].mX = originposition[i].mX;
                    mDrawPosition[i].mY = mViewHeight - originposition[i].mY - originposition[i].mHeight;
                    mDrawPosition[i].mWidth = originposition[i].mWidth;
                    mDrawPosition[i].mHeight = originposition[i].mHeight;
                }
            }

            //背景则按正常的比例
            mBackGroundPosition.mY = mViewHeight - originBackGroundPosition.mY - originBackGroundPosition.mHeight;
            // The background is flipped with the same formula as the slots, using its own kept
            // caller rectangle.
            mBackGroundPosition.mX = originBackGroundPosition.mX;
            mBackGroundPosition.mHeight = originBackGroundPosition.mHeight;
            mBackGroundPosition.mWidth = originBackGroundPosition.mWidth;

        }

    }

    /**
     * surface大小发生改变时调用，例如转屏
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The grid path re-cuts the cells and stretches the background over the full surface,
        // while the layout path flips the caller rectangles again for the new height. The
        // GL-coordinate rectangles are then published, and mMonitor must already exist from
        // onSurfaceCreated.
        YMFLog.info(this, "[Render  ]", "GLVideoRender surface changed width:" + width + " height:" + height);

        synchronized (this) {
            GLES20.glViewport(0, 0, width, height);
                mMonitor.setSize(width, height, mScaleMode[0]);
                mMonitor.setOrientation(mOrientationType, mRotateAngle, true);
            mViewWidth = width;
            mViewHeight = height;

            if (mRowCnt != 0) {
                updateVideoPosition();
                mBackGroundPosition.mWidth = width;
                mBackGroundPosition.mHeight = height;
            } else {
                updateVideoLayout();
            }
            StateMonitor.NotifyMultiVideoSurfaceChangePosition(mDrawPosition, mBackGroundPosition);

            mNeedRepaint = true;
        }
    }

    /**
     * 检查所有的视频流是否有新的一帧到来
     * @return true:一帧或者多帧到来
     */
    private boolean checkFrameArrived() {
        // Returns true at the first slot whose buffer both has a frame and reports it as changed,
        // and false when no slot does.
        boolean frameChanged = false;
        ByteBuffer frame = null;

        for (int i = 0; i < mTotalVideoCnt; i++) {
            frameChanged = mFrameBuffer[i].hasFrame();
            frame = mFrameBuffer[i].getFrame();
            if ((null != frame) && frameChanged) {
                return true;
            }
        }
        return false;
    }

    /**
     * 渲染其中一帧
     * @param videoIndex
     */
    public void drawCurrentFrame(int videoIndex) {
        // Runs under the lock with the viewport already set to this slot. A non-null, complete
        // frame is uploaded, drawn, marked rendered and counted. A null frame only counts a
        // failure. A non-null but incomplete frame is neither drawn nor counted, so the slot shows
        // the background or black left by the clear.
        boolean frameChanged = false;
        ByteBuffer frame = null;
        int pts = 0;
        frameChanged = mFrameBuffer[videoIndex].hasFrame();
        frame = mFrameBuffer[videoIndex].getFrame();
        // The pts is read before the completeness check, so NotifyPts reports the pts of the frame
        // being drawn.
        pts = mFrameBuffer[videoIndex].getCurFramePts();

        if ((null != frame) && (mFrameBuffer[videoIndex].checkDataComplete())) {//如果数据是完整的
        	// 通知StateMonitor已经渲染的帧的pts
            StateMonitor.NotifyPts(mStreamId[videoIndex], pts);
        	
            ViewLiveStatManager.getInstace().reportFrameEvent(0);
        	
            //计数为 0 时表明是第一次绘制
            if(mVideoDataCnt[videoIndex] == 0) {
                // A counter at 0 means this is the slot's first complete frame since its arrays
                // were built.
                ViewLiveStatManager.getInstace()
                        .notifyEventTime(2, 3,
                                new ViewLiveStatManager.StatVideoHeaderInfo(mFrameBuffer[videoIndex].getWidth(), mFrameBuffer[videoIndex].getHeight()));
            }
            
            // Post-increment: the test uses the old count, and the log prints the new one.
            if(mVideoDataCnt[videoIndex]++ % VIDEO_DATA_LOG == 0) {
                YMFLog.info(this, "[Render  ]", "GLVideoRender onDrawFrame frame count:" + mVideoDataCnt[videoIndex]);
            }
            
            if(playNotify != null) {
                playNotify.DrawNotify();
            }
            if (!mFirstFrameSeeFlag[videoIndex]) {
                // Sent once per slot, until initParams rebuilds the flags. The elapsed time is
                // System.currentTimeMillis minus the buffer's mFirstFrameArrivedTime.
                YYVideoLibMgr.instance().onFirstFrameSeeNotify(mUserGroupId[videoIndex], mStreamId[videoIndex],
                        (System.currentTimeMillis() - mFrameBuffer[videoIndex].mFirstFrameArrivedTime));
                mFirstFrameSeeFlag[videoIndex] = true;
            }

            
            mNeedRepaint = false;
            // One shader serves every slot, so the render format and render size are set again for
            // each slot before its upload.
            mVideoShader.use();
            int frameFormat = mFrameBuffer[videoIndex].getFrameFormat();
            mMonitor.setRenderFormat(mVideoShader.mFormat, frameFormat);

            // The render size is derived from this slot's frame size, this slot's rectangle and
            // this slot's scale mode, so slots can scale differently.
            mMonitor.updateRenderSizeIfNeedMultiVideo(mFrameBuffer[videoIndex].getWidth(), mFrameBuffer[videoIndex].getHeight(),
                    mDrawPosition[videoIndex].mWidth, mDrawPosition[videoIndex].mHeight, mScaleMode[videoIndex]);
            // FORMAT_RGB uploads as RGB using the Y plane size, FORMAT_RGB565 uploads as RGB565,
            // and FORMAT_UNKNOWN is only logged. Every other value goes through the YUV path.
            if (YYRenderFrameBuffer.FORMAT_RGB == frameFormat) {
                mMonitor.updateAsRGB(mFrameBuffer[videoIndex].getWidthY(), mFrameBuffer[videoIndex].getHeightY(), GLES20.GL_UNSIGNED_BYTE, frame);
            } else if (YYRenderFrameBuffer.FORMAT_RGB565 == frameFormat) {
                mMonitor.updateAsRGB(mFrameBuffer[videoIndex].getWidth(), mFrameBuffer[videoIndex].getHeight(),
                        GLES20.GL_UNSIGNED_SHORT_5_6_5, frame);
            } else if (YYRenderFrameBuffer.FORMAT_UNKNOWN != frameFormat) {
                mMonitor.updateAsYUV(mFrameBuffer[videoIndex]);
            } else {
                YMFLog.error(this, "[Render  ]", "GLVideoRender UNKNOWN FRAME FORMAT");
            }
            
            // The clear wipes every slot each frame, so unchanged frames are uploaded and drawn
            // again. Only changed frames update the statistics below.
            if (frameChanged) { //统计绘制了多少帧
            	//通知YYVideoSDK上报渲染的帧
            	onVideoRenderNotify(mUserGroupId[videoIndex], mStreamId[videoIndex], mFrameBuffer[videoIndex].getCurFramePts(), TimeUtil.getTickCountLong(),
            	       mFrameBuffer[videoIndex].getLastDecodeTimeStamp());
            	ViewLiveStatManager.getInstace().reportFrameEvent(1);
            	// The counter was already incremented above, so 1 means the first complete frame.
            	// If that frame was not also a changed one, this notification is never sent.
            	if(mVideoDataCnt[videoIndex] == 1) {
            	    StateMonitor.NotifyFirstFrameRendered(mStreamId[videoIndex], TimeUtil.getTickCount());
                    ViewLiveStatManager.getInstace().notifyEventTime(3, 4);
            	}
            	
                // 使用渲染帧的时间戳统计 卡顿率
                long currentTs = System.currentTimeMillis();
                // The shared counter returns true when its window completes. The coefficient is
                // then computed and the counter reset in the same step.
                if (mSmoothnessCounter.RenderOneFrame(mStreamId[videoIndex], currentTs)) {
                    double coef = mSmoothnessCounter.ComputeCoefficientOfVariationAndReset();
                    YYVideoLibMgr.instance().onCoefficientOfVariationOfRenderInterval(mUserGroupId[videoIndex], mStreamId[videoIndex],
                            mSmoothnessCounter.GetIntervalMilliTs(), coef);
                }
            	
                mRenderCnt[videoIndex]++;
                mCurTime[videoIndex] = TimeUtil.getTickCountLong();

                // A slot's first rendered frame starts its window. Once 1000 units of
                // TimeUtil.getTickCountLong have passed, the frames counted in the window are
                // reported and the count restarts at 0.
                if (mLastTime[videoIndex] == 0) {
                    mLastTime[videoIndex] = mCurTime[videoIndex];
                }
                if(mCurTime[videoIndex] - mLastTime[videoIndex] >= 1000) {
                    StateMonitor.instance().NotifyRenderFrameRate(mStreamId[videoIndex], mRenderCnt[videoIndex]);
                    mLastTime[videoIndex] = mCurTime[videoIndex];
                    mRenderCnt[videoIndex] = 0;
                }

            }

            // Draws the textures uploaded above into the current viewport, which is this slot's
            // rectangle.
            mMonitor.refresh(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle, mVideoShader.mSampleY, mVideoShader.mSampleU,
                    mVideoShader.mSampleV);

            mFrameBuffer[videoIndex].setFrameRendered();

        } else if(frame == null){
            // Failure counts grow only for a missing frame. Present but incomplete frames are
            // skipped silently.
            ViewLiveStatManager.getInstace().reportDecError(0);

            if(mRenderFailCnt[videoIndex]++ % VIDEO_DATA_LOG == 0) {
                YMFLog.info(this, "[Render  ]", "GLVideoRender onDrawFrame failed, frameChanged:" + frameChanged + ", count:" + mRenderFailCnt[videoIndex]);
            }
        }

        CatchError.catchError("onDrawFrame  ");
    }
    /**
     * Creates a texture on unit GL_TEXTURE0 + textureLayer from the bitmap and returns its name,
     * leaving that unit active with the texture bound.
     */
    public int  genTextureWithBitmap(Bitmap bitmap, int textureLayer) {
        int[] texture = new int[1];
        GLES20.glGenTextures( 1, texture, 0);
        // Layer 4 selects unit GL_TEXTURE4. BackGround.draw samples the same unit through
        // mBackgoundTextureLayer, so the two must stay equal.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureLayer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Set filtering  
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
        // No mipmaps are uploaded, so the minification filter must be a non-mipmap mode.
        // CLAMP_TO_EDGE on both axes also lets OpenGL ES 2.0 sample bitmaps whose sides are not
        // powers of two.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);        

        return texture[0];
    }
    /**
     * 主绘制函数
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // glClear ignores the viewport, so the whole surface turns black before the background and
        // then each slot are drawn in their own viewports. The stop flag is checked before the
        // lock and before anything is cleared.
        int num = 0;
        if (mStopRender) {
            YMFLog.error(this, "[Render  ]", "onDrawFrame has stopRender ");
            return;
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        synchronized (this) {
    		//设置背景
            GLES20.glViewport(mBackGroundPosition.mX, mBackGroundPosition.mY, mBackGroundPosition.mWidth, mBackGroundPosition.mHeight);
            if (mBackground == null) {
                // Built lazily on the GL thread, and built again after surfaceDestroyed has
                // released it.
                mBackground = new BackGround(mViewWidth, mViewHeight);
            }

            // Runs on the first frame with a bitmap, and again after surfaceDestroyed or a new
            // bitmap has left no texture.
            if(mBackgroundTexture < 0 && mBackgroundBitmap != null) {
                mBackgroundTexture = genTextureWithBitmap(mBackgroundBitmap, mBackgoundTextureLayer);
            }

            if (mBackgroundTexture >= 0) {
                mBackground.draw(mBackgroundTexture);
            }
            for (num = 0; num < mTotalVideoCnt; num++) {

                // Slots at -1 are skipped. Never-linked slots with id 0 still go through
                // drawCurrentFrame.
                if (mDrawPosition != null && mDrawPosition[num] != null && mStreamId[num] != -1) {

                    GLES20.glViewport(mDrawPosition[num].mX, mDrawPosition[num].mY, mDrawPosition[num].mWidth, mDrawPosition[num].mHeight);
                    drawCurrentFrame(num);
                }
            }
        }
    }

    /**
     * Render reports are batched here and handed to YYVideoLibMgr together. This method and
     * onVideoRenderNotify are reached only from drawCurrentFrame on the GL thread.
     */
    private ArrayList<VideoRenderNotify> mVideoRenderNotifys = new ArrayList<VideoRenderNotify>();
    /**
     * Batch limits: a pts span of 500 from the oldest queued entry, or 15 queued entries.
     */
    static final long kNotifyTimeGap = 500;
    static final int kNofifySizeGap = 15;
    /**
     * Appends the new entry, then tests only the oldest one, because the loop breaks after its
     * first pass. With the oldest pts at 1000, a new pts of 1500 flushes the batch, and so does
     * the fifteenth entry whatever its pts. The same list object is passed on and then cleared
     * when the call returns.
     */
    private void onVideoRenderNotify(long userGroupId, long streamId, long pts, long renderTimeStamp,
            long decodeTimeStamp) {
        if (mVideoRenderNotifys == null)
            return;
        mVideoRenderNotifys.add(new VideoRenderNotify(userGroupId, streamId, pts, renderTimeStamp,
                decodeTimeStamp));
        // 只与第一条比较
        for (VideoRenderNotify notify : mVideoRenderNotifys) {
            if ((pts - notify.mPts) >= kNotifyTimeGap
                    || mVideoRenderNotifys.size() >= kNofifySizeGap) {
                //需要上报了
                YYVideoLibMgr.instance().onVideoRenderNotify(mVideoRenderNotifys);
                mVideoRenderNotifys.clear();
            }
            break;
        }

    }
    
    /**
     * Makes the shader current before the Monitor is built from its attribute handles, and
     * re-enables drawing. It runs from onSurfaceCreated after destroy.
     */
    private void init() {
        synchronized (this) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            mVideoShader = new VideoShader();
            mVideoShader.use();
            mMonitor = new Monitor(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle,
                    1.0f, -1.0f, 0.0f);

            GLOESReport();
            mStopRender = false;
        }
    }

    /**
     * The Monitor is destroyed before the shader because its destroy still takes the shader's
     * handles. Stopping first keeps onDrawFrame from drawing until init clears the flag.
     */
    private void destroy() {
        synchronized (this) {
            mStopRender = true;
            if (null != mMonitor) {
                mMonitor.destroy(mVideoShader.mPositionHandle, mVideoShader.mTextureHandle);
                mMonitor = null;
            }
            if (null != mVideoShader) {
                mVideoShader.destroy();
                mVideoShader = null;
            }
        }
    }

    /**
     * Counts consecutive slow frames. With fps 25 the target interval is 1000 / 25 = 40 and the
     * limit is 50 frames. A frame slower than the interval and at least mMin long raises the
     * count, which wraps to 0 after passing the limit. A fast frame also resets it to 0, and fps 0
     * would throw ArithmeticException.
     */
    private class RenderSlowStatistics {
        private int mCount = 0;
        private int mCurrent = 0;
        private long mInterval = 0;
        private long mStart = 0;
        private long mMin = 50;

        public RenderSlowStatistics(int fps, long minInterval) {
            mInterval = 1000 / fps;
            mCount = fps * 2;
            mMin = minInterval;
        }
        
        public void start() {
            mStart = SystemClock.elapsedRealtime();
        }
        
        public void statistics() {
            long elapsedTime = SystemClock.elapsedRealtime() - mStart;
            if (elapsedTime > mInterval && elapsedTime >= mMin) {
                mCurrent ++;
                if (mCurrent > mCount) {
                    mCurrent = 0;
                }
            } else {
                mCurrent = 0;
            }
        }
    }

    private void GLOESReport() {
    }
}
