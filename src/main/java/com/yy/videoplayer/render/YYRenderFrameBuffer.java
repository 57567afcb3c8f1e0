/*
 * Java side of a native frame-buffer renderer: it holds a native context handle, links that
 * context to a stream, and keeps decoded frames in a direct ByteBuffer along with their plane
 * layout. The constructor creates the context. createByteBufferIfNeed sizes the buffer, and
 * setYUVBufferInfo publishes each new frame's layout and marks it ready. getFrame or
 * pushVideoFrameOut consumes the frame, and a frame replaced before getFrame was called counts as
 * a missed render. release unlinks the stream if needed and frees the native context, after which
 * the handle is 0.
 */
package com.yy.videoplayer.render;

import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.stat.VideoDataStatHelper;
import com.yy.videoplayer.stat.VideoPlayerDataStat;
import com.yy.videoplayer.utils.ByteVector;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class YYRenderFrameBuffer implements YYSoftDecRender {
    /**
     * Format codes returned by getFrameFormat; the constructor picks RGB565 when GPU conversion is
     * off, and setYUVBufferInfo later overwrites the value with whatever format it is given.
     */
    public static final int FORMAT_RGB = 0;
    public static final int FORMAT_NV12 = 1;
    public static final int FORMAT_I420 = 2;
    public static final int FORMAT_RGB565 = 3;
    public static final int FORMAT_UNKNOWN = 4;


    private long mStreamId = -1;
    private long mGroupId = -1;

    /**
     * Native handle passed to every native call; it stays -1 if the library is missing or context
     * creation throws, and release sets it to 0.
     */
    private long mContext = -1;
    private ByteBuffer mFrameBuffer = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Stored only when the buffer is reallocated and only read back through getPixWidth.
     */
    private int mPixWidth = 0;

    private int mFrameFormat = FORMAT_UNKNOWN;

    /**
     * Plane layout: parseYUVBufferInfo fills default I420 values on reallocation, and
     * setYUVBufferInfo replaces them for each frame.
     */
    private int mWidthY = 0;
    private int mHeightY = 0;
    private int mWidthUV = 0;
    private int mHeightUV = 0;
    private int mOffsetY = 0;
    private int mOffsetU = 0;
    private int mOffsetV = 0;

    public long mFirstFrameArrivedTime = 0;

    /**
     * Set true by getFrame and cleared by each setYUVBufferInfo, so a false value on the next
     * frame means the previous one was never fetched.
     */
    private AtomicBoolean mFrameRendered = new AtomicBoolean(false);
    /**
     * Start of the current six-second loss-rate window; 0 means no window has started yet.
     */
    private long mLastStatisticsTime = 0;
    private AtomicInteger mMissRenderFrameCount = new AtomicInteger(0);

    private AtomicLong mLastDecodeTimeStamp = new AtomicLong(0);

    private AtomicBoolean mMissRenderFlag = new AtomicBoolean(false);
    /**
     * True from setYUVBufferInfo until the buffer is reallocated or the stream is unlinked;
     * checkDataComplete reports it.
     */
    private AtomicBoolean mFrameReady = new AtomicBoolean(false);


    private newYUVFrameArrivedCallBack mCallback = null;

    public void setYUVFrameArriveCallback(newYUVFrameArrivedCallBack callback) {
        mCallback = callback;
    }

    public static class RGB565ImageWithNoPadding {
        public byte[] mData;
        public int mWidth;
        public int mHeight;

        public void setImage(byte[] data, int width, int height) {
            mData = data;
            mWidth = width;
            mHeight = height;
        }
    }


    /**
     * When GPUFormatConvert is true, the format stays FORMAT_UNKNOWN until setYUVBufferInfo
     * supplies one.
     */
    public YYRenderFrameBuffer(boolean GPUFormatConvert) {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, YYRenderFrameBuffer.YYRenderFrameBuffer");
            return;
        }
        if (GPUFormatConvert == false)
            mFrameFormat = FORMAT_RGB565;
        try {
            mContext = createRenderFrameBufferContext(GPUFormatConvert);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, createRenderFrameBufferContext exception:" + e.getMessage());
        }
    }

    @Override
    public boolean linkToStream(long userGroupId, long streamId) {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, YYRenderFrameBuffer.linkToStream");
            return false;
        }
        int res = 0;
        try {
            res = linkToVideoStream(mContext, userGroupId, streamId);
            // The native rendered state is reset right after linking whatever res is, and the ids
            // are stored even when res is non-zero.
            setFrameRendered();
            mStreamId = streamId;
            mGroupId = userGroupId;

            // Ids are 64-bit and are logged as high and low 32-bit halves; for example,
            // 0x0000000500000007 logs as 5 7.
            YMFLog.info(this, "[Render  ]", "YYRenderFrameBuffer.linkFromVideo groupId:%d %d, streamId:%d %d, res:%d context:%d",
                    userGroupId >> 32, userGroupId & 0xffffffffL,
                    streamId >> 32, streamId & 0xffffffffL,
                    res, mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, linkToVideoStream exception:" + e.getMessage());
        }

        return 0 == res;
    }

    @Override
    public boolean unLinkFromStream(long userGroupId, long streamId) {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, YYRenderFrameBuffer.unLinkFromStream");
            return false;
        }
        int res = 0;
        try {
            res = unLinkFromVideoStream(mContext, userGroupId, streamId);
            setFrameRendered();
            // Clearing ready makes checkDataComplete false until a frame arrives on a newly linked
            // stream.
            mFrameReady.set(false);
            // Render statistics are cleared under the stored id before it is reset to -1.
            VideoPlayerDataStat.getInstance().clearVideoRenderPtsStatistics(mStreamId);
            mStreamId = -1;
            mGroupId = -1;

            YMFLog.info(this, "[Render  ]", "YYRenderFrameBuffer.unLinkFromStream groupId:%d %d, streamId:%d %d, res:%d context:%d",
                    userGroupId >> 32, userGroupId & 0xffffffffL,
                    streamId >> 32, streamId & 0xffffffffL,
                    res, mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, unLinkFromVideoStream exception:" + e.getMessage());
        }
        return 0 == res;
    }

    /**
     * Thin wrapper around the native call; it returns false if the library is not loaded or the
     * native method cannot be linked.
     */
    public boolean render() {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, YYRenderFrameBuffer.render");
            return false;
        }
        boolean res = false;
        try {
            res = renderFrame(mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, newFrameArrived exception:" + e.getMessage());
        }
        return res;
    }

    public boolean hasFrame() {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, YYRenderFrameBuffer.render");
            return false;
        }
        boolean res = false;
        try {
            res = newFrameArrived(mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, newFrameArrived exception:" + e.getMessage());
        }
        return res;
    }

    public boolean setFrameRendered() {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, YYRenderFrameBuffer.render");
            return false;
        }
        boolean res = false;
        try {
            res = setFrameRendered(mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, setFrameRendered exception:" + e.getMessage());
        }
        return res;
    }

    /**
     * Marks the current frame as consumed so the next setYUVBufferInfo does not count a miss; it
     * returns the same buffer object each time, which is null before allocation.
     */
    public ByteBuffer getFrame() {
        mFrameRendered.set(true);
        return mFrameBuffer;
    }

    public long getLastDecodeTimeStamp() {
        return mLastDecodeTimeStamp.get();

    }

    /**
     * Calls native directly, with no library check and no catch.
     */
    public int getCurFramePts() {
        return getCurFramePts(mContext);
    }

    public long getStreamId() {
        return mStreamId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPixWidth() {
        return mPixWidth;
    }

    public int getFrameFormat() {
        return mFrameFormat;
    }

    public int getWidthY() {
        return mWidthY;
    }

    public int getHeightY() {
        return mHeightY;
    }

    public int getWidthUV() {
        return mWidthUV;
    }

    public int getHeightUV() {
        return mHeightUV;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    public int getOffsetU() {
        return mOffsetU;
    }

    public int getOffsetV() {
        return mOffsetV;
    }

    /*
     创建bytebuffer，宽高未变时复用已有buffer，否则重新创建
     */
    public ByteBuffer createByteBufferIfNeed(int width, int height, int bits, int pixWidth) {
        // The buffer is reused when the size is unchanged, so a different pixWidth alone neither
        // reallocates nor updates mPixWidth.
        if (mWidth == width && mHeight == height && null != mFrameBuffer) {
            YMFLog.info(this, "[Render  ]", "createByteBufferIfNeed width:" + width + " height:" + height + " pixwidth:" + pixWidth + ", orgin pixWidth:" + mPixWidth + ", frameBuffer:" + mFrameBuffer);
            return mFrameBuffer;
        }
        // A freshly sized buffer holds no frame yet, so ready is cleared.
        mFrameReady.set(false);
        mWidth = width;
        mHeight = height;
        mPixWidth = pixWidth;
        // Default I420 layout; for 640x480, Y is at 0, U (320x240) is at 307200 and V is at
        // 384000.
        parseYUVBufferInfo(width, height);
        YMFLog.info(this, "[Render  ]", "createByteBufferIfNeed width:" + width + " height>" + height + " pixwidth:" + pixWidth);
        try {
            // bits is divided by 8 before multiplying, so the size is whole bytes per pixel times
            // width times height; for example, 16 bits at 640x480 gives 614400 bytes. The byte
            // vector is created only once, at the first size, and pushVideoFrameOut grows it as
            // needed.
            mFrameBuffer = ByteBuffer.allocateDirect(bits / 8 * width * height);
            if (mBytesVector == null)
                mBytesVector = new ByteVector(bits / 8 * width * height);
        } catch (Throwable e) {
            // Allocation errors are logged, not rethrown.
            YMFLog.error(this, "[Render  ]", "allocate frame buffer exception:" + e.getMessage());
        }
        // The first-frame time restarts on every reallocation.
        mFirstFrameArrivedTime = System.currentTimeMillis();

        return mFrameBuffer;
    }

    private void parseYUVBufferInfo(int width, int height) {
        mWidthY = width;
        mHeightY = height;
        mWidthUV = width / 2;
        mHeightUV = height / 2;
        mOffsetY = 0;
        mOffsetU = mOffsetY + mWidthY * mHeightY;
        mOffsetV = mOffsetU + mWidthUV * mHeightUV;
    }

    public boolean checkDataComplete() {
        return mFrameReady.get();
    }

    public void setYUVBufferInfo(int format, int widthY, int heightY, int widthUV, int heightUV, int offsetY, int offsetU, int offsetV) {
        mFrameFormat = format;
        mWidthY = widthY;
        mHeightY = heightY;
        mWidthUV = widthUV;
        mHeightUV = heightUV;
        mOffsetY = offsetY;
        mOffsetU = offsetU;
        mOffsetV = offsetV;
        if (mLastStatisticsTime == 0) {
            mLastStatisticsTime = System.currentTimeMillis();
        }
        // A miss is counted when getFrame was not called since the previous frame.
        if (!mFrameRendered.get())
            mMissRenderFrameCount.getAndIncrement();
        long T1 = System.currentTimeMillis();
        // 每6秒上报一次漏渲染帧率
        if ((T1 - mLastStatisticsTime) >= 1000 * 6) {
            StateMonitor.NotifyRenderLostRate(mStreamId, (float) (mMissRenderFrameCount.getAndSet(0) * 1000) / (T1 - mLastStatisticsTime));
            mLastStatisticsTime = T1;
        }
        mLastDecodeTimeStamp.set(TimeUtil.getTickCountLong());
        mFrameRendered.set(false);
        // Ready is set last, after the layout, the timestamp and the rendered flag are updated.
        mFrameReady.set(true);
    }

    public void release() {
        if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, YYRenderFrameBuffer.release");
            return;
        }

        YMFLog.info(this, "[Render  ]", "YYRenderFrameBuffer.release");
        try {
            // Unlinks with the stored ids before freeing the context; because mContext is set to 0
            // afterwards, a second release skips the unlink.
            if (mContext != 0) {
                YMFLog.warn(this, "[Render  ]", "YYRenderFrameBuffer not unlink stream, release first !");
                unLinkFromStream(mGroupId, mStreamId);
            }
            release(mContext);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, release exception:" + e.getMessage());
        }
        // Java-side buffers are dropped even when the native release throws.
        mFrameBuffer = null;
        if (mBytesVector != null) {
            mBytesVector.release();
            mBytesVector = null;
        }
        mContext = 0;
    }

    /**
     * Hands img to the native side with no library check; it returns false only through the
     * link-error path or the native result.
     */
    public boolean GetCurrentPictureDataRGB565(RGB565ImageWithNoPadding img) {
        boolean res = false;
        try {
            res = GetCurrentPictureDataRGB565(mContext, img);
        } catch (UnsatisfiedLinkError e) {
            YMFLog.error(this, "[Render  ]", "LoadLibarary failed, GetCurrentPictureDataRGB565 exception:" + e.getMessage());
        }
        return res;
    }

    public interface newYUVFrameArrivedCallBack {
        void onNewYUVFrameArrive();
    }

    public static native int LoadTest();

    private native long createRenderFrameBufferContext(boolean gpuforcecolorconvert);

    private native int getCurFramePts(long context);

    private native int linkToVideoStream(long context, long userGroupId, long streamId);

    private native int unLinkFromVideoStream(long context, long userGroupId, long streamId);

    private native boolean renderFrame(long context);

    private native boolean newFrameArrived(long context);

    private native boolean setFrameRendered(long context);

    private native void release(long context);

    private native boolean GetCurrentPictureDataRGB565(long context, RGB565ImageWithNoPadding image);


    /**
     * The first-decoded-frame event fires once per object, since the flag is never reset, not even
     * on unlink; the callback runs on every newly arrived frame.
     */
    public void setMissRenderFlag(boolean missFlag, boolean newArrivedFrame, long ts) {
        mMissRenderFlag.set(missFlag);
        if (newArrivedFrame && !mFirstDecodedFrame) {
            mFirstDecodedFrame = true;
            YYVideoLibMgr.instance().onFirstDecodedFrame(mStreamId, ts, TimeUtil.getTickCountLong());
        }

        if (newArrivedFrame && mCallback != null) {
            mCallback.onNewYUVFrameArrive();
        }

    }

    public boolean getMissRenderFlag() {
        return mMissRenderFlag.get();
    }

    @Override
    public long getContext() {
        return mContext;
    }

    /**
     * Copies width*height*3/2 bytes (the I420 size, 460800 at 640x480) from the frame buffer,
     * sends them under the high 32 bits of the stream id, records how long the call took, and
     * resets the native rendered state. It requires createByteBufferIfNeed to have allocated both
     * buffers.
     */
    public void pushVideoFrameOut() {

        // Grows the backing array so the copy below fits.
        mBytesVector.reserve(mWidth * mHeight * 3 / 2);
        // Rewinds so the copy starts at offset 0 whatever the buffer's current position is.
        mFrameBuffer.rewind();
        // Throws BufferUnderflowException if the buffer holds fewer than width*height*3/2 bytes.
        mFrameBuffer.get(mBytesVector.getBytes(), 0, mWidth * mHeight * 3 / 2);

        long startTime = System.currentTimeMillis();
        YYVideoLibMgr.instance().onDecodedFrameData(mStreamId >> 32, mWidth, mHeight, mBytesVector.getBytes(), mWidth * mHeight * 3 / 2, getCurFramePts());
        VideoDataStatHelper.putVideoLibMgrRenderTime(System.currentTimeMillis() - startTime);
        setFrameRendered();
    }

    /**
     * Guards the one-time first-decoded-frame report in setMissRenderFlag.
     */
    private boolean mFirstDecodedFrame = false;
    /**
     * Scratch array for pushVideoFrameOut, created with the first buffer and released in release.
     */
    public ByteVector mBytesVector = null;

}
