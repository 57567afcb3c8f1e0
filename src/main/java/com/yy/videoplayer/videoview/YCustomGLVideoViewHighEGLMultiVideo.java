/*
 * Renders several YUV video streams as tiles of one SurfaceView on a dedicated render thread that
 * owns the EGL context and runs every GL step through a looper and its RenderHandler. Public calls
 * from other threads only post messages, and only once mReady is set. Screenshot, surface-destroy,
 * start and release calls then wait up to 500 ms on a monitor that the render thread notifies.
 * Each tile has its own YYRenderFrameBuffer and GL viewport, but all tiles share one set of Y, U
 * and V textures. So renderFrame clears, draws the background, then uploads and draws one tile at
 * a time and swaps once; every second vsync and each new-frame callback trigger it.
 * mSurfaceDestoryedLock and mSurfaceDestoryedState keep the UI thread's surface callbacks and the
 * render thread's uploads and draws apart.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.PlayNotify.PlayListner;
import com.yy.videoplayer.decoder.SmoothnessCounter;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.VideoConstant.ScaleMode;
import com.yy.videoplayer.decoder.VideoSizeUtils;
import com.yy.videoplayer.decoder.VideoSizeUtils.Size;
import com.yy.videoplayer.decoder.ViewLiveStatManager;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.decoder.gles_decoder.EglCore;
import com.yy.videoplayer.decoder.gles_decoder.FullFrameRect;
import com.yy.videoplayer.decoder.gles_decoder.GlUtil;
import com.yy.videoplayer.decoder.gles_decoder.Texture2dProgram;
import com.yy.videoplayer.decoder.gles_decoder.WindowSurface;
import com.yy.videoplayer.render.VideoRenderNotify;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.render.YYRenderFrameBuffer.RGB565ImageWithNoPadding;
import com.yy.videoplayer.render.YYRenderFrameBuffer.newYUVFrameArrivedCallBack;
import com.yy.videoplayer.stat.PlayerExceptionDataStat;
import com.yy.videoplayer.stat.VideoDataStatHelper;
import com.yy.videoplayer.stat.YMFPlayerUsrBehaviorStat;
import com.yy.videoplayer.utils.GLUtil;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.VideoEntities;
import com.yy.videoplayer.utils.VideoEntities.VideoSizes;
import com.yy.videoplayer.utils.YMFLog;
import com.yy.videoplayer.vr.VRLibrary;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

/**
 * 多视频渲染View
 * 直接继承自 SurfaceView 而不是 GLSurfaceView，自己管理EGL&GL线程
 */
public class YCustomGLVideoViewHighEGLMultiVideo extends SurfaceView implements Runnable, VsyncRelay.VsyncNotifier,
                                                                             SurfaceHolder.Callback2,
		YSpVideoView 
{

    private final static String TAG = "YCustomGLVideoViewHighEGLMultiVideo";

	/**
	 * Message codes for RenderHandler: each public call posts one and the render thread runs the
	 * matching handle method, so every GL step and every change to per-tile state happens on that
	 * one thread.
	 */
	private static final int MSG_QUIT = 0;
	private static final int MSG_SURFACE_REDRAWNEEDED = 1;
	private static final int MSG_SURFACE_CREATED = 2;
	private static final int MSG_SURFACE_CHANGED = 3;
	private static final int MSG_SURFACE_DESTROYED = 4;
	private static final int MSG_SET_SCALEMODE = 5;
	private static final int MSG_GET_SCREENSHOT = 6;
	private static final int MSG_SET_PLAYLISTENER = 7;
	private static final int MSG_LINKTOSTREAM = 8;
	private static final int MSG_UNLINKTOSTREAM = 9;
	private static final int MSG_SET_ORIENTATION = 10;
	private static final int MSG_VSYNC_ARRIVED = 11;
	private static final int MSG_LINKTOSTREAMEXT = 12;
	private static final int MSG_UNLINKTOSTREAMEXT = 13;
	private static final int MSG_SET_SCALEMODEEXT = 14;
	private static final int MSG_GET_SCREENSHOTEXT = 15;
	private static final int MSG_SETVIDEINFOCALLBACK = 16;
	private static final int MSG_UPDATE_LAYOUT = 17;

	// new YUV Frame 到达的消息
	private static final int MSG_NEW_YUV_FRAME_ARRIVE = 18;

	/**
	 * Per-tile display settings: scaleMode, rotateAngle and orientationType are read by
	 * updateDisplayRegion and the draw path; surface and videoView are cleared when the window
	 * surface goes away.
	 */
	private static class SurfaceScaleInfo {
		public Surface surface;
		public View videoView;

		public int width = 64;
		public int height = 64;
		public int parentWidth = 64;
		public int parentHeight = 64;

		public int rotateAngle = 0;
		public OrientationType orientationType = OrientationType.Normal;

		public ScaleMode scaleMode = ScaleMode.AspectFit;
	}

	/**
	 * Carries a screenshot request to the render thread and the result back: the caller creates
	 * it, the handler fills it and sets isSuccess, and the caller reads it after its wait on
	 * mScreenShotLock ends.
	 */
	private static class ScreenShotInfo {
		public boolean isSuccess;
		public Buffer pixelBuffer;
		public int width;
		public int height;
		public int videoIndex;
	}

	/**
	 * Payload of MSG_SET_SCALEMODEEXT; handleSetScaleModeEx checks videoIndex against both ends of
	 * the tile range.
	 */
	public class ScaleModeEx {
		public VideoConstant.ScaleMode scaleMode;
		public int videoIndex;
	}

	/**
	 * Payload of the link and unlink messages; videoIndex picks the tile whose frame buffer and
	 * ids change.
	 */
	private static class StreamInfo {
		public long userGroupId;
		public long streamId;
		public int videoIndex;
	}

	/**
	 * A GL texture id with the size its storage was last allocated at; -1 means none yet, and a
	 * width or height of -1 makes the next loadDataToTexture allocate rather than update in place.
	 */
	private static class TexturePack {
		public int textureId = -1;
		public int width = -1;
		public int height = -1;
	}

	/**
	 * True from just after the render thread's handler exists until its looper ends; every public
	 * call checks it and drops its request when false, since there is no handler to post to.
	 */
	private AtomicBoolean mReady = new AtomicBoolean(false);
	/**
	 * InitThread waits on this up to 500 ms, and run notifies it once InitEGL has finished.
	 */
	private final Object mStartLock = new Object();
	/**
	 * release waits on this up to 500 ms, and run notifies it after DeInitEGL in its finally
	 * block.
	 */
	private final Object mQuitLock = new Object();
	/**
	 * Paired with ScreenShotInfo: the caller posts and waits while holding it, so the handler's
	 * notifyAll, which needs the same monitor, cannot fire before the wait starts.
	 */
	private final Object mScreenShotLock = new Object();

	/**
	 * surfaceDestroyed waits on this until handleSurfaceDestroyed has released the EGL window
	 * surface.
	 */
	private final Object mSurfaceDestroyLock = new Object();

	/**
	 * Created on the render thread inside run, so it is null until that thread starts; callers
	 * reach it only after mReady is set.
	 */
	private RenderHandler mHandler;

	/**
	 * Owns the EGL context; only the render thread uses it.
	 */
	private EglCore mEglCore;
	/**
	 * A 320x240 offscreen surface that keeps the context current while no window surface exists,
	 * so GL objects can be made in InitEGL and released after the window surface goes.
	 */
	private EGLSurface mEnvSurface;

	/**
	 * One YUV drawer for all tiles; handleVsync resets its vertex coordinates to each tile's frame
	 * size, viewport and scale mode before that tile is drawn.
	 */
	private FullFrameRect mVideoScreen;

	// 绘制背景图
	private FullFrameRect mBackgroundScreen;

	/**
	 * EGL surface on the holder's Surface; null between a destroy and the next create, and every
	 * draw and swap checks it first.
	 */
	private WindowSurface mVideoWindowSurface;

	/**
	 * Per-tile scaling state, index-aligned with the other per-tile arrays.
	 */
	private SurfaceScaleInfo[] mSurfaceScaleInfo;

	/**
	 * Per tile: the video size, the surface size and the fit region that updateDisplayRegion
	 * computes from them.
	 */
	private VideoSizes[] mVideoSizes;

	/**
	 * Y, U and V textures shared by all tiles: each tile uploads its planes and draws before the
	 * next tile uploads, so after a frame they hold only the last uploaded tile's planes.
	 */
	private TexturePack mYChannel = new TexturePack();
	private TexturePack mUChannel = new TexturePack();
	private TexturePack mVChannel = new TexturePack();

	// image / frame 对应的 size
	private int[] mImageWidth;
	/**
	 * Per tile: the visible pixel width, the height and the buffer's row width from the last
	 * frame; a change in any of them recomputes that tile's transforms and display region.
	 */
	private int[] mImageHeight;
	private int[] mImageStrideWidth;

	// Per tile: whether a frame of its own has been uploaded to the shared textures.
	private boolean[] mIsImageLoaded;

	/**
	 * Flip-only texture transform built in InitEGL; mTransform is a copy of it used to draw the
	 * background.
	 */
	private float[] mSrcTransform;
	private float[] mTransform;
	// Per tile: the crop of its own frame size, and that with the tile's rotation on top.
	private float[][] mTileSrcTransform;
	private float[][] mTileTransform;

	/**
	 * The render thread; release sets it to null, which is what isReleased reports and what lets
	 * init start a new one.
	 */
	private Thread mThread;
	private PlayNotify mPlayNotify;

	/**
	 * Per-tile frame source; getRenderFrameBufferExt hands these out to producers.
	 */
	private YYRenderFrameBuffer[] mFrameBuffer;

	/**
	 * Per-tile ids: 0 until a tile is first linked and -1 after an unlink. renderFrame skips tiles
	 * whose stream id is -1, and the screenshot paths return a black bitmap for 0.
	 */
	private long[] mUserGroupId;
	private long[] mStreamId;

	/**
	 * One counter shared by all tiles; handleVsync feeds it every changed frame and reports its
	 * coefficient of variation whenever RenderOneFrame returns true.
	 */
	private SmoothnessCounter mSmoothnessCounter = new SmoothnessCounter(5 * 1000);

	/**
	 * Render events batched by onVideoRenderNotify until a flush sends the whole list to
	 * YYVideoLibMgr; the batch is shared by all tiles.
	 */
	private ArrayList<VideoRenderNotify> mVideoRenderNotifys = new ArrayList<>();

	private IVideoInfoCallback mVideoInfoCallback = null;

	// new YUV 的回调
	private YYRenderFrameBuffer.newYUVFrameArrivedCallBack mFrameCallbck;

	/**
	 * Fair lock between the UI thread's surface callbacks and the render thread's GL work; it is
	 * only taken through tryLockSurfaceDestoryLock and released through
	 * tryUnlockSurfaceDestroyLock.
	 */
	private ReentrantLock mSurfaceDestoryedLock = new ReentrantLock(true);
	// surface destroy状态
	private AtomicBoolean mSurfaceDestoryedState = new AtomicBoolean(false);

	/**
	 * Flush thresholds for mVideoRenderNotifys: a pts gap of 500 from the oldest entry, or 15
	 * entries.
	 */
	static final long kNotifyTimeGap = 500;
	static final int kNofifySizeGap = 15;

	/**
	 * handleVsync logs every 500th complete frame and every 500th missing frame per tile.
	 */
	private static final int VIDEO_DATA_LOG = 500;
	private long[] mVideoDataCnt;
	private long[] mRenderFailCnt;

	private VRLibrary mVRLibrary;

	/**
	 * When set, tiles are drawn through mVRLibrary instead of mVideoScreen.
	 */
	private boolean mIsVrStream = false;

	private boolean mStopRender = false;

	/**
	 * Registered in handleSurfaceCreated and unregistered on surface destroy and in DeInitEGL, so
	 * OnVsyncArrived only fires while a window surface may exist.
	 */
	private VsyncRelay mVsyncRelay = VsyncRelay.getInstance();

	@Override
	public void stopRender() {
		mStopRender = true;
	}

	/**
	 * Cuts tile 0's view region into the grid of the rows-and-columns constructor: mRowCnt tiles
	 * across and mColCnt down, numbered left to right from the top row. GL viewports count y from
	 * the bottom, so the first row starts at viewY + viewHeight - height_offset and each next row
	 * moves down by height_offset. For a 720x1280 region with both counts 2, the tiles are 360x640
	 * at (0,640), (360,640), (0,0) and (360,0). Both counts must be non-zero, and mDrawPosition
	 * needs mRowCnt * mColCnt entries.
	 */
	public void updateVideoPosition(int index)
	{
		int width_offset = mVideoSizes[index].mViewWidth/mRowCnt;
		int height_offset = mVideoSizes[index].mViewHeight/mColCnt;

		int x = mVideoSizes[index].mViewX;
		int y = mVideoSizes[index].mViewY + mVideoSizes[index].mViewHeight - height_offset;

		// glViewPort的y坐标与 view中的y坐标原点不一致
		int width = width_offset;
		int height = height_offset;
		int videoIndex = 0;
		YMFLog.info(this, "[Render  ]", "updateVideoPosition mViewWidth:"+mVideoSizes[index].mViewWidth+" mVideoSizes.mViewHeight:"+mVideoSizes[index].mViewHeight+" x:"+ x + " y:" + y  + " width:" + width +" height:" + height);

		for (int i=0; i<mColCnt; i++)
		{
			for (int j=0; j<mRowCnt; j++)
			{
				mDrawPosition[videoIndex].mIndex = videoIndex;
				mDrawPosition[videoIndex].mX = x;
				mDrawPosition[videoIndex].mY = y;
				mDrawPosition[videoIndex].mWidth = width;
				mDrawPosition[videoIndex].mHeight = height;

				YMFLog.info(this, "[Render  ]", "updateVideoPosition videoIndex:" + videoIndex + " x:" + mDrawPosition[videoIndex].mX + " y:" + mDrawPosition[videoIndex].mY + " w:" + mDrawPosition[videoIndex].mWidth +" h:" + mDrawPosition[videoIndex].mHeight);

				videoIndex++;
				x += width_offset;
			}
			// Back to the left edge for the next row.
			x = mVideoSizes[index].mViewX;
			y -= height_offset;
		}
	}

	/**
	 * Builds the tiles from param, reports their layout to StateMonitor and starts the render
	 * thread, blocking up to 500 ms until EGL is set up.
	 */
	public YCustomGLVideoViewHighEGLMultiVideo(Context context, YMultiVideoViewParams param)
	{
		super(context.getApplicationContext());
		YMFLog.info(this, "[Render  ]", "new YCustomGLVideoViewHighEGLMultiVideo begin");

		mYChannel = new TexturePack();
		mUChannel = new TexturePack();
		mVChannel = new TexturePack();

		// Runs before InitThread, while mFrameCallbck is still null; InitEGL then attaches the
		// callback to every buffer made here.
		initParams(param);

		StateMonitor.NotifyMultiVideoOriginPosition(originposition, originBackGroundPosition);

		InitThread();

		YMFLog.info(this, "[Render  ]", "new YCustomGLVideoViewHighEGLMultiVideo done");
	}

	/**
	 * 建议放弃此初始化函数，使用上面的函数
	 * @param context
	 * @param row_count
	 * @param col_count
	 */
	public YCustomGLVideoViewHighEGLMultiVideo(Context context, int row_count, int col_count, Bitmap bm)
	{
		// Grid constructor: mRowCnt and mColCnt are kept, and a non-zero mRowCnt makes
		// handleSurfaceChanged lay the tiles out with updateVideoPosition over the whole surface
		// instead of using given positions.
		super(context.getApplicationContext());

		mRowCnt = row_count;
		mColCnt = col_count;

		mTotalVideoCnt = mRowCnt * mColCnt;

		// Every per-tile array gets mTotalVideoCnt entries; the draw positions stay zero until the
		// first surface change computes them.
		mDrawPosition = new VideoPosition[mTotalVideoCnt];
		originposition = new VideoPosition[mTotalVideoCnt];
		mFrameBuffer = new YYRenderFrameBuffer[mTotalVideoCnt];
		mVideoSizes = new VideoEntities.VideoSizes[mTotalVideoCnt];
		mSurfaceScaleInfo = new SurfaceScaleInfo[mTotalVideoCnt];
		mImageWidth = new int[mTotalVideoCnt];
		mImageHeight = new int[mTotalVideoCnt];
		mImageStrideWidth = new int[mTotalVideoCnt];
		mIsImageLoaded = new boolean[mTotalVideoCnt];
		mTileSrcTransform = new float[mTotalVideoCnt][16];
		mTileTransform = new float[mTotalVideoCnt][16];

		mYChannel = new TexturePack();
		mUChannel = new TexturePack();
		mVChannel = new TexturePack();

		mVideoDataCnt = new long[mTotalVideoCnt];
		mRenderCnt = new int[mTotalVideoCnt];
		mRenderFailCnt = new long[mTotalVideoCnt];

		mFirstFrameRendered = new boolean[mTotalVideoCnt];
		mFirstFrameTs = new long[mTotalVideoCnt];
		mFrames = new int[mTotalVideoCnt];
		mRenderCnt = new int[mTotalVideoCnt];
		mCurTime = new long[mTotalVideoCnt];
		mLastTime = new long[mTotalVideoCnt];
		mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];

		for (int i=0; i<mTotalVideoCnt; i++) {
			mDrawPosition[i] = new VideoPosition();
			originposition[i] = new VideoPosition();
			mFrameBuffer[i] = new YYRenderFrameBuffer(true);
			mVideoSizes[i] = new VideoSizes();
			mSurfaceScaleInfo[i] = new SurfaceScaleInfo();

			mVideoDataCnt[i] = 0;
			mRenderFailCnt[i] = 0;
			mRenderCnt[i] = 0;
			mFirstFrameRendered[i] = false;
			mFirstFrameTs[i] = -1;
			mFrames[i]= 0;
			mRenderCnt[i] = 0;
			mCurTime[i] = 0;
			mLastTime[i] = 0;
			mFirstFrameSeeFlag[i] = false;
		}

		mStreamId = new long[mTotalVideoCnt];
		mUserGroupId = new long[mTotalVideoCnt];

		mBackGroundBitmap = bm;
		// The background position stays zero here; handleSurfaceChanged sets its size to the whole
		// surface.
		mBackGroundPosition = new VideoPosition();
		originBackGroundPosition = new VideoPosition();
		mBackGroundBitmap = bm;

		YMFLog.info(this, "[Render  ]", "YCustomGLVideoViewHighEGLMultiVideo row_count:" + row_count +" col_count:" + col_count);

		InitThread();
	}

	/**
	 * Layout-inflated constructors build no tiles: mTotalVideoCnt stays 0 until
	 * updateMultiVideoViewParams brings a layout with a tile count.
	 */
	public YCustomGLVideoViewHighEGLMultiVideo(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);

		InitThread();
	}

	public YCustomGLVideoViewHighEGLMultiVideo(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context.getApplicationContext(), attrs, defStyleAttr);

		InitThread();
	}

	public YCustomGLVideoViewHighEGLMultiVideo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context.getApplicationContext(), attrs, defStyleAttr, defStyleRes);

		InitThread();
	}

	private void initParams(YMultiVideoViewParams param)
	{
		// Every per-tile array is sized by mTotalVideoCnt and reset. originposition keeps the
		// caller's view-coordinate layout, while mDrawPosition is later rewritten in GL
		// coordinates by updateVideoLayout. The old frame buffers are released first, which unlinks
		// their streams.
		for (int i = 0; mFrameBuffer != null && i < mFrameBuffer.length; i++) {
			if (mFrameBuffer[i] != null)
				mFrameBuffer[i].release();
		}
		mTotalVideoCnt = param.mTotalVideoCnt;


		mDrawPosition = new VideoPosition[mTotalVideoCnt];
		originposition = new VideoPosition[mTotalVideoCnt];
		mFrameBuffer = new YYRenderFrameBuffer[mTotalVideoCnt];
		mVideoDataCnt = new long[mTotalVideoCnt];
		mRenderCnt = new int[mTotalVideoCnt];
		mRenderFailCnt = new long[mTotalVideoCnt];

		mFirstFrameRendered = new boolean[mTotalVideoCnt];
		mFirstFrameTs = new long[mTotalVideoCnt];
		mFrames = new int[mTotalVideoCnt];
		mRenderCnt = new int[mTotalVideoCnt];
		mCurTime = new long[mTotalVideoCnt];
		mLastTime = new long[mTotalVideoCnt];
		mVideoSizes = new VideoEntities.VideoSizes[mTotalVideoCnt];
		mSurfaceScaleInfo = new SurfaceScaleInfo[mTotalVideoCnt];

		mImageWidth = new int[mTotalVideoCnt];
		mImageHeight = new int[mTotalVideoCnt];
		mImageStrideWidth = new int[mTotalVideoCnt];
		mIsImageLoaded = new boolean[mTotalVideoCnt];
		mTileSrcTransform = new float[mTotalVideoCnt][16];
		mTileTransform = new float[mTotalVideoCnt][16];

		mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];

		for (int i=0; i<mTotalVideoCnt; i++) {
			mDrawPosition[i] = new VideoPosition();
			originposition[i] = new VideoPosition();

			YMultiVideoViewParams.clonePosition(param.mDrawPosition[i], mDrawPosition[i]);
			YMultiVideoViewParams.clonePosition(param.mDrawPosition[i], originposition[i]);

			// mFrameCallbck is null during construction and set once InitEGL has run, so buffers
			// made later on the render thread get the callback here and earlier ones get it from
			// InitEGL.
			mFrameBuffer[i] = new YYRenderFrameBuffer(true);
			mFrameBuffer[i].setYUVFrameArriveCallback(mFrameCallbck);
			mVideoSizes[i] = new VideoSizes();
			mSurfaceScaleInfo[i] = new SurfaceScaleInfo();

			mVideoDataCnt[i] = 0;
			mRenderFailCnt[i] = 0;
			mRenderCnt[i] = 0;
			mFirstFrameRendered[i] = false;
			mFirstFrameTs[i] = -1;
			mFrames[i]= 0;
			mRenderCnt[i] = 0;
			mCurTime[i] = 0;
			mLastTime[i] = 0;
			mFirstFrameSeeFlag[i] = false;
		}

		// New id arrays start at 0, the never-linked value.
		mStreamId = new long[mTotalVideoCnt];
		mUserGroupId = new long[mTotalVideoCnt];

		// set background
		mBackGroundBitmap = param.background;

		// update background texture id
		if (mBackGroundBitmap != null && mBackGroundTexture >= 0)
			GLUtil.updateTextureWithBitmap(mBackGroundTexture, mBackGroundBitmap);

		mBackGroundPosition = new VideoPosition();
		originBackGroundPosition = new VideoPosition();

		// Without a bitmap both background positions stay zero-sized.
		if (mBackGroundBitmap != null)
		{
			YMultiVideoViewParams.clonePosition(param.backgroudPosition, mBackGroundPosition);
			YMultiVideoViewParams.clonePosition(param.backgroudPosition, originBackGroundPosition);
		}
	}

	/**
	 * Registers for surface callbacks, starts the render thread at the highest priority and waits
	 * up to 500 ms for run to finish InitEGL. If the wait times out the constructor returns
	 * anyway; mReady may already be set, since run sets it before InitEGL.
	 */
	private void InitThread() {
		// 监听surface changed
		getHolder().addCallback(this);

		YMFLog.info(this, "[Render  ]", "YCustomGLVideoView construct");
		YMFPlayerUsrBehaviorStat.getInstance().notifyGlManagerState(2, true);
		YMFPlayerUsrBehaviorStat.getInstance().notifyVideoPlayerViewState(2, true);

		mThread = new Thread(this);
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.setName("YCustomGLVideoView");
		// start is called while holding mStartLock, so run cannot reach its notifyAll until wait
		// has released the monitor, and the signal is not lost.
		synchronized (mStartLock) {
			try {
				mThread.start();
				mStartLock.wait(500);
			} catch (Throwable t) {
				YMFLog.error(this, "[Render  ]", "init thread exception:" + t.getMessage());
			}
		}

		YMFLog.info(this, "[Render  ]", "YCustomGLVideoView construct done");
	}

	/**
	 * Posts the new layout to the render thread; before the thread is ready, or after it ends, the
	 * call is dropped.
	 */
	public void updateMultiVideoViewParams(YMultiVideoViewParams param)
	{
		if (mReady.get())
		{
			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_UPDATE_LAYOUT, param));
		}
	}

	private void handleUpdateMultiVideoViewParams(YMultiVideoViewParams param)
	{
		YMFLog.info(this, "[Render  ]", "handleUpdateMultiVideoViewParams begin");

		// While held, the UI thread's surfaceChanged and surfaceDestroyed block before changing
		// mSurfaceDestoryedState.
		tryLockSurfaceDestoryLock();
		mRowCnt = 0; // a given layout ends the grid of the rows-and-columns constructor

		// A different tile count rebuilds all per-tile state, including new frame buffers, so
		// buffers previously returned by getRenderFrameBufferExt are released and replaced. The
		// same count keeps state and updates only positions and the background.
		if (param!= null && param.mTotalVideoCnt != mTotalVideoCnt)
		{
			initParams(param);
		}
		else
		{
			// set background
			if (param.background != null)
			{
				mBackGroundBitmap = param.background;

				if (mBackGroundBitmap != null && mBackGroundTexture >= 0)
					GLUtil.updateTextureWithBitmap(mBackGroundTexture, mBackGroundBitmap);
				else if (mBackGroundBitmap != null && mBackGroundTexture <= 0)
					mBackGroundTexture = GLUtil.genTextureWithBitmap(mBackGroundBitmap);
			}

			// Only positions are copied on this branch; a param without a background keeps the
			// current bitmap.
			YMultiVideoViewParams.clonePosition(param.backgroudPosition, originBackGroundPosition);

			for (int i=0; i<mTotalVideoCnt; i++)
			{
				YMultiVideoViewParams.clonePosition(param.mDrawPosition[i], mDrawPosition[i]);
				YMultiVideoViewParams.clonePosition(param.mDrawPosition[i], originposition[i]);
			}
		}

		// Turns the view-coordinate positions just stored into GL viewports using the current
		// surface height.
		updateVideoLayout();

		tryUnlockSurfaceDestroyLock();

		YMFLog.info(this, "[Render  ]", "handleUpdateMultiVideoViewParams done");

		// Reported after the lock is released, with the caller's layout rather than the GL one.
		StateMonitor.NotifyMultiVideoOriginPosition(originposition, originBackGroundPosition);
	}

	/**
	 * Tile 0's buffer, for callers of the single-video interface.
	 */
	@Override
	public YYRenderFrameBuffer getRenderFrameBuffer() {
		return mFrameBuffer[0];
	}

	/**
	 * Returns null for an index at or past the tile count. The object returned is replaced when a
	 * layout with a different tile count arrives, and released by DeInitEGL.
	 */
	public YYRenderFrameBuffer getRenderFrameBufferExt(int videoIndex) {
		if (videoIndex >= mTotalVideoCnt)
			return null;

		return mFrameBuffer[videoIndex];
	}

	@Override
	public void setVrStream(boolean isVrStream) {
		mIsVrStream = isVrStream;
	}

	@Override
	public ViewType getViewType() {
		return ViewType.CustomGLView;
	}

	// ********************* 渲染的设置 接口
	@Override
	public boolean setScaleMode(ScaleMode mode) {
		// Returns true whether or not the request was posted.
		if (mReady.get())
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, mode));

		return true;
	}
	@Override
	public ScaleMode getScaleMode() {
		return mSurfaceScaleInfo[0].scaleMode;
	}

	@Override
	public boolean setScaleModeEx(int videoIndex, ScaleMode mode) {
		if (mReady.get())
		{
			ScaleModeEx param = new ScaleModeEx();
			param.scaleMode = mode;
			param.videoIndex = videoIndex;

			YMFLog.info(this, "[Render  ]", " setScaleModeEx videoIndex:" + videoIndex + " mode:" + mode);

			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODEEXT, param));
		}

		return true;
	}

	/**
	 * Out-of-range indexes report FillParent rather than failing.
	 */
	@Override
	public ScaleMode getScaleModeEx(int videoIndex) {
		if (videoIndex >= 0 && videoIndex < mTotalVideoCnt)
			return mSurfaceScaleInfo[videoIndex].scaleMode;
		else
			return ScaleMode.FillParent;
	}

	/**
	 * Blocks up to 500 ms while the render thread copies tile 0's current picture as RGB565. A
	 * successful copy becomes a bitmap of the picture's size; a tile never linked (stream id 0)
	 * gives a black bitmap of its viewport size; otherwise, including a timeout on a linked tile,
	 * the result is null.
	 */
	@Override
	public Bitmap getVideoScreenshot() {
		ScreenShotInfo screenShot = new ScreenShotInfo();

		screenShot.isSuccess = false;
		screenShot.videoIndex = 0;

		if (mReady.get()) {
			synchronized (mScreenShotLock) {
				// Posted while holding mScreenShotLock, so the handler's notify waits for this
				// wait to begin.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_SCREENSHOT, screenShot));
				try {
					mScreenShotLock.wait(500);
				} catch (Throwable t) {
					YMFLog.info(this, "[Render  ]", "mScreenShot wait exception:" + t.getMessage());
				}
			}
		}

		Bitmap bmp = null;
		if (screenShot.isSuccess) {
			bmp = Bitmap.createBitmap(screenShot.width, screenShot.height, Bitmap.Config.RGB_565);
			if (bmp == null) {
				YMFLog.error(this, "[Render  ]", "create Bitmap failed!");
			} else {
				bmp.copyPixelsFromBuffer(screenShot.pixelBuffer);
			}
		}
		else if (mStreamId != null && mStreamId[screenShot.videoIndex] == 0)
		{
			//create a black bimap
			bmp = Bitmap.createBitmap(mDrawPosition[screenShot.videoIndex].mWidth, mDrawPosition[screenShot.videoIndex].mHeight, Bitmap.Config.RGB_565);
			if (bmp == null) {
				YMFLog.error(this, "[Render  ]", "create Bitmap failed!");
			} else {
				bmp.eraseColor(Color.BLACK);
				YMFLog.info(this, "[Render  ]", "handleGetVideoScreenshotExt black ");
			}
		}
		else
		{
			// After release mStreamId is null, which this message reports instead of an id.
			YMFLog.error(this, "[Render  ]", "GetScreenShot something wrong"
					+ (mStreamId != null ? mStreamId[screenShot.videoIndex] : "; released"));
		}

		YMFLog.info(this, "[Render  ]", "GetScreenShot isSuccess:" + screenShot.isSuccess
				+ " width:" + screenShot.width + " height:" + screenShot.height);

		return bmp;
	}

	/**
	 * Same as getVideoScreenshot for the given tile; an index at or past the tile count returns
	 * null at once.
	 */
	@Override
	public Bitmap getVideoScreenshotExt(int videoIndex) {
		if (videoIndex >= mTotalVideoCnt)
		{
			YMFLog.error(this, "[Render  ]", "Invalid videoIndex:" + videoIndex);

			return null;
		}

		ScreenShotInfo screenShot = new ScreenShotInfo();

		screenShot.isSuccess = false;
		screenShot.videoIndex = videoIndex;

		if (mReady.get()) {
			synchronized (mScreenShotLock) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_SCREENSHOTEXT, screenShot));
				try {
					mScreenShotLock.wait(500);
				} catch (Throwable t) {
					YMFLog.info(this, "[Render  ]", "mScreenShot wait exception:" + t.getMessage());
				}
			}
		}

		Bitmap bmp = null;
		if (screenShot.isSuccess) {
			bmp = Bitmap.createBitmap(screenShot.width, screenShot.height, Bitmap.Config.RGB_565);
			if (bmp == null) {
				YMFLog.error(this, "[Render  ]", "create Bitmap failed!");
			} else {
				bmp.copyPixelsFromBuffer(screenShot.pixelBuffer);
			}
		}
		else if (mStreamId != null && mStreamId[screenShot.videoIndex] == 0)
		{
			//create a black bimap
			bmp = Bitmap.createBitmap(mDrawPosition[screenShot.videoIndex].mWidth, mDrawPosition[screenShot.videoIndex].mHeight, Bitmap.Config.RGB_565);
			if (bmp == null) {
				YMFLog.error(this, "[Render  ]", "create Bitmap failed!");
			} else {
				bmp.eraseColor(Color.BLACK);
				YMFLog.info(this, "[Render  ]", "handleGetVideoScreenshotExt black ");
			}
		}
		else
		{
			YMFLog.error(this, "[Render  ]", "GetScreenShot isSuccess:" + screenShot.isSuccess
					+ " width:" + screenShot.width + " height:" + screenShot.height + "index:" + videoIndex);
		}

		YMFLog.info(this, "[Render  ]", "GetScreenShot isSuccess:" + screenShot.isSuccess
				+ " width:" + screenShot.width + " height:" + screenShot.height);

		return bmp;
	}

	/**
	 * The listener goes to mPlayNotify on the render thread, so calls before the thread is ready
	 * are dropped.
	 */
	@Override
	public void setPlayListner(PlayListner pl) {
		if (mReady.get())
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PLAYLISTENER, pl));
	}

	/**
	 * Single-video calls map onto tile 0.
	 */
	@Override
	public void linkToStream(long userGroupId, long streamId) {
		linkToStreamExt(userGroupId, streamId, 0);
	}

	/**
	 * Checks the index, records the link in the behaviour stats even if not ready, then, when
	 * ready, registers the view with StateMonitor and posts the link; the buffer and ids change
	 * only on the render thread in handleLinktoStreamExt.
	 */
	@Override
	public void linkToStreamExt(long userGroupId, long streamId, int videoIndex)
	{
		if (videoIndex >= mTotalVideoCnt)
		{
			YMFLog.error(this, "[Render  ]", "video Index error, index:"+ videoIndex);
			return;
		}

		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewLinkStream(2, streamId, true);
		if (mReady.get()) {

			ViewLiveStatManager.getInstace().notifyEventTime(0, 3);

			StateMonitor.instance().NotifyAddView(streamId,
					videoIndex,
					VideoConstant.ViewType.CUSTOM_GL_VIDEO_VIEW_HIGH_MULTIVIDEO,
					"YCustomGLVideoViewHighEGLMultiVideo");

			StreamInfo streamInfo = new StreamInfo();
			streamInfo.userGroupId = userGroupId;
			streamInfo.streamId = streamId;
			streamInfo.videoIndex = videoIndex;

			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_LINKTOSTREAMEXT, streamInfo));
		}
	}

	@Override
	public void unLinkFromStream(long userGroupId, long streamId) {

		unLinkFromStreamExt(userGroupId, streamId, 0);
	}

	@Override
	public void unLinkFromStream() {

	}

	@Override
	public void unLinkFromStreamExt(long userGroupId, long streamId, int videoIndex)
	{
		if (videoIndex >= mTotalVideoCnt)
		{
			YMFLog.error(this, "[Render  ]", "video Index error, index:"+ videoIndex);
			return;
		}

		// The removal from StateMonitor happens right after posting, before the render thread has
		// unlinked the buffer.
		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewLinkStream(2, streamId, false);
		if (mReady.get()) {
			StreamInfo streamInfo = new StreamInfo();
			streamInfo.userGroupId = userGroupId;
			streamInfo.streamId = streamId;
			streamInfo.videoIndex = videoIndex;

			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_UNLINKTOSTREAMEXT, streamInfo));

			StateMonitor.instance().NotifyRemoveView(streamId);
			ViewLiveStatManager.getInstace().notifyEventTime(4, 3);
		}
	}

	@Override
	public void init() {
		// Starts a render thread only after release() has cleared mThread. The tiles that release
		// dropped are made again in the layout they were last given.
		if (null == mThread) {
			// After DeInitEGL, mDrawPosition and mFrameBuffer are null, so initParams rebuilds
			// them from the last caller layout before a new thread starts.
			if (originposition != null) {
				YMultiVideoViewParams param = new YMultiVideoViewParams();
				param.mTotalVideoCnt = mTotalVideoCnt;
				param.mDrawPosition = originposition;
				param.background = mBackGroundBitmap;
				param.backgroudPosition = originBackGroundPosition;
				initParams(param);
			}
			InitThread();
		}
	}

	/**
	 * Asks the render thread to quit and waits up to 500 ms for its finally block. Pending vsync
	 * messages are dropped first so the quit is not queued behind them. mThread is cleared only
	 * when the thread was ready, so a release before readiness leaves isReleased false.
	 */
	@Override
	public void release() {
		YMFLog.info(this, "[Render  ]", "release...");

		getHolder().removeCallback(this);

		YMFPlayerUsrBehaviorStat.getInstance().notifyVideoPlayerViewState(2, false);

		if (mReady.get()) {
			synchronized (mQuitLock) {
				try {
					mHandler.removeMessages(MSG_VSYNC_ARRIVED);
					mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
					mQuitLock.wait(500);
					YMFLog.info(this, "[Render  ]", "YCustomGLVideoView Quit");
				} catch (Throwable t) {
					YMFLog.error(this, "[Render  ]", "YCustomGLVideoView Quit exception:" + t.getMessage());
				}
			}

			mThread = null;
			// The screenshot paths check mStreamId for null after this.
			mStreamId = null;
			mUserGroupId = null;
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	/**
	 * The angle rides in arg1 and the type in obj.
	 */
	@Override
	public void setOrientation(OrientationType type, int angle, boolean animation) {
		if (mReady.get())
			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_SET_ORIENTATION, angle, animation ? 1 : 0, type));
	}

	@Override
	public void onParentSizeChanged(int parentWidth, int parentHeight) {

	}

	@Override
	public boolean isReleased() {
		return mThread == null;
	}

	/**
	 * Called by VsyncRelay while registered; each vsync becomes a message carrying its time, and
	 * the handler renders on every second one.
	 */
	@Override
	public void OnVsyncArrived(long frameTimeNanos) {
		if (mReady.get())
			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_VSYNC_ARRIVED, Long.valueOf(frameTimeNanos)));
	}

	// ********************* Surface相关的回调
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		// Posts a redraw of every tile with the current textures.
		if (mReady.get())
			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_SURFACE_REDRAWNEEDED, holder.getSurface()));
	}

	public void surfaceCreated(SurfaceHolder holder) {
		YMFLog.info(this, "[Render  ]", "surface created");
		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewOnSurface(2, true);
		// The EGL window surface is made on the render thread through MSG_SURFACE_CREATED, which
		// is posted only when mReady is set.
		if (mReady.get())
			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_SURFACE_CREATED, holder.getSurface()));
	}

	/**
	 * Clears the destroyed flag under the lock on this UI thread before posting, so uploads resume
	 * as soon as the render thread next checks it.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		YMFLog.info(this, "[Render  ]", "surface changed width:%d height:%d", width, height);

		if (mReady.get())
		{
			tryLockSurfaceDestoryLock();
			mSurfaceDestoryedState.set(false);
			tryUnlockSurfaceDestroyLock();

			mHandler.sendMessage(
					mHandler.obtainMessage(MSG_SURFACE_CHANGED, width, height, holder.getSurface())
			);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		YMFLog.info(TAG, "[Render  ]", "surface destroyed");
		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewOnSurface(2, false);

		if (mReady.get())
		{
			// Set before posting, so the render thread stops uploading and drawing at its next
			// check even while the destroy message is still queued.
			tryLockSurfaceDestoryLock();
			mSurfaceDestoryedState.set(true);
			tryUnlockSurfaceDestroyLock();

			// The surface goes once this returns, so it waits, up to 500 ms, until the render
			// thread has released its window surface.
			synchronized (mSurfaceDestroyLock) {
				mHandler.sendMessage(
						mHandler.obtainMessage(MSG_SURFACE_DESTROYED, holder.getSurface())
				);
				try {
					mSurfaceDestroyLock.wait(500);
				} catch (Throwable t) {
					YMFLog.error(this, "[Render  ]", "surfaceDestroyed wait exception:" + t.getMessage());
				}
			}
		}
	}
	
	// ********************* 渲染线程
	@Override
	public void run() {
		// Body of the render thread: it prepares a looper, creates the handler, marks itself
		// ready, sets up EGL, wakes the constructor and then processes messages until MSG_QUIT.
		// Whether it ends normally or by an exception, the finally block tears down EGL on this
		// same thread and wakes release.
		try {
			Looper.prepare();

			mHandler = new RenderHandler(this);

			// Set before InitEGL so calls made during setup can already queue messages; they run
			// once the loop starts.
			mReady.set(true);

			InitEGL();

			YMFLog.info(this, "[Render  ]", "YCustomGLVideoView construct done GLThread");

			synchronized (mStartLock) {
				mStartLock.notifyAll();
			}
			Looper.loop();

			mReady.set(false);
		} catch (Throwable t) {
			// No looper runs from here on, so the public calls stop posting to it.
			mReady.set(false);
			PlayerExceptionDataStat.getInstance().pushPlayerExceptionDataStat(
					mMultiStreamID,
					PlayerExceptionDataStat.REDERN,
					PlayerExceptionDataStat.RenderExceptionID.INIT_ERROR,
					t.getMessage());

			YMFLog.error(this, "[Render  ]", "YCustomGLVideoView end looper exception: " + t.getMessage());
		} finally {
			YMFLog.info(this, "[Render  ]", "YCustomGLVideoView end GLThread");

			YMFPlayerUsrBehaviorStat.getInstance().notifyGlManagerState(2, false);

			try {
				// Run on the render thread because the EGL context is current only here.
				DeInitEGL();
			} catch (Throwable t) {
				PlayerExceptionDataStat.getInstance().pushPlayerExceptionDataStat(
						mMultiStreamID,
						PlayerExceptionDataStat.REDERN,
						PlayerExceptionDataStat.RenderExceptionID.DEINIT_ERROR,
						t.getMessage());

				YMFLog.error(this, "[Render  ]", "YCustomGLVideoView DeInitEGL exception:" + t.getMessage());
			}

			// Notified last, so release returns only after GL teardown has finished or failed.
			synchronized (mQuitLock) {
				mQuitLock.notifyAll();
			}
		}
	}

	// *** livestate收集
	private void onVideoRenderNotify(int videoIndex, long userId, final long streamId, long pts, long renderTimeStamp, long decodeStamp) {
		// Queues a render event and flushes the whole batch to YYVideoLibMgr when the new pts is
		// at least 500 ahead of the oldest queued pts, when 15 events are queued, or while the
		// tile has not yet rendered its first frame. Only the first entry is examined, since the
		// loop breaks after one pass. With an oldest pts of 1000, events at 1200 and 1400 wait and
		// the one at 1500 flushes all of them.
		if (mVideoRenderNotifys == null) return;

		mVideoRenderNotifys.add(new VideoRenderNotify(userId, streamId, pts, renderTimeStamp, decodeStamp));
		Iterator<VideoRenderNotify> it = mVideoRenderNotifys.iterator();
		for (;it.hasNext();) {
			long firstPts = it.next().mPts;
			if (pts - firstPts >= kNotifyTimeGap || mVideoRenderNotifys.size() >= kNofifySizeGap || !mFirstFrameRendered[videoIndex])
			{
				if (!mFirstFrameRendered[videoIndex])
					YMFLog.info(this, "[Render  ]", "first frame finish decode");

				YYVideoLibMgr.instance().onVideoRenderNotify(mVideoRenderNotifys);
				mVideoRenderNotifys.clear();
			}
			break;
		}
	}

	/**
	 * True as soon as any tile, checked in index order, has a non-null frame for which hasFrame
	 * reports a change.
	 */
	private boolean checkFrameArrived()
	{
		for (int i=0; i<mTotalVideoCnt; i++)
		{
			final boolean frameChanged = mFrameBuffer[i].hasFrame();
			final ByteBuffer frame = mFrameBuffer[i].getFrame();
			if (null != frame && frameChanged)
			{
				return true;
			}
		}
		return false;
	}

	// 新渲染回调的 回调处理
	private void handleNewYUVFrameArrived()
	{
		// A new frame in any buffer redraws every tile, the same pass a vsync triggers.
		renderFrame();
	}

	/**
	 * Draws one full frame: clears to black, draws the background when its texture exists, uploads
	 * and draws each tile whose stream id is not -1, then swaps once. Any exception is logged and
	 * the lock released, so the frame is dropped rather than the loop stopping.
	 */
	private void renderFrame()
	{
		try
		{
			tryLockSurfaceDestoryLock();

			// 背景的清理
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			// The background is drawn first into its own viewport so the tiles paint over it.
			if (null != mBackGroundBitmap && mBackGroundTexture > 0) {
				GLES20.glViewport(mBackGroundPosition.mX, mBackGroundPosition.mY, mBackGroundPosition.mWidth, mBackGroundPosition.mHeight);
				mBackgroundScreen.drawFrame(mBackGroundTexture, mTransform, -1);
			}

			// Tiles still at id 0 are visited too; only an unlink's -1 skips a tile.
			for (int i=0; i<mTotalVideoCnt; i++)
			{
				if (mStreamId[i] != -1)
					handleVsync(0, i);
			}

			// One swap after all tiles, so every tile of the frame appears together.
			if (null != mVideoWindowSurface) {
				mVideoWindowSurface.swapBuffers();
			}

			tryUnlockSurfaceDestroyLock();
		}
		catch (Exception e)
		{
			YMFLog.error(this, "[Render  ]", "handleOnVsyncArrived exception::" + e.toString());
		}
		finally
		{
			tryUnlockSurfaceDestroyLock();
		}
	}

	/**
	 * Vsync statistics and the counter that halves the render rate; used only on the render
	 * thread.
	 */
	long vsyncT = 0;
	long vsyncCnt = 0;
	long vsyncIndex = 0;
	/**
	 * Counts vsyncs for a log line about every 6 seconds and renders on every second one: the
	 * first call raises vsyncIndex to 1 and returns, the second renders, so a 60 Hz display gives
	 * about 30 renders a second.
	 */
	public void handleOnVsyncArrived(long frameTimeNanos)
	{
		vsyncCnt++;
		long t1 = System.currentTimeMillis();
		if (t1 - vsyncT > 6000)
		{
			vsyncT = t1;

			YMFLog.debug(this, "[Render  ]", "YCustomGLVideoView vsync count in 6 seconds " + vsyncCnt);
			vsyncCnt = 0;
		}

		// 帧率减半一下
		vsyncIndex++;
		if (vsyncIndex%2 != 0)
			return;

		renderFrame();
	}

	/**
	 * Uploads and draws one tile's current frame into its viewport. A frame is used only when it
	 * is non-null and checkDataComplete passes; first-frame, smoothness and rate statistics run
	 * only when hasFrame reported a change, so a repeated frame is drawn again without being
	 * counted. The frame is marked rendered after the draw attempt, even when the surface was
	 * destroyed and nothing was drawn.
	 */
	private void handleVsync(long frameTimeNanos, int videoIndex)
	{
		if (mFrameBuffer == null || mFrameBuffer[videoIndex] == null)
			return;

		// YUV / Texture的成功与失败
		final boolean frameChanged = mFrameBuffer[videoIndex].hasFrame();
		final ByteBuffer frame = mFrameBuffer[videoIndex].getFrame();
		final int pts = mFrameBuffer[videoIndex].getCurFramePts();

		if (null != frame && mFrameBuffer[videoIndex].checkDataComplete()) {

			StateMonitor.NotifyPts(mStreamId[videoIndex], pts);
			ViewLiveStatManager.getInstace().reportFrameEvent(0);

			// The count is incremented after the test, so logs appear when it reaches 1, 501, 1001
			// and so on.
			if ((mVideoDataCnt[videoIndex]++ % VIDEO_DATA_LOG) == 0)
				YMFLog.info(this, "[Render  ]", "handleVsync frame count:" + mVideoDataCnt[videoIndex]);

			// Rewritten on every frame until the first changed frame is rendered, so the reported
			// cost covers the work of that same call.
			if (mFirstFrameRendered[videoIndex] == false)
				mFirstFrameTs[videoIndex] = System.currentTimeMillis();

			// Any change of pixel width, height or row width rebuilds this tile's crop, resets its
			// rotated transform to it and recomputes the display region, which puts the rotation
			// back on.
			if (mImageWidth[videoIndex] != mFrameBuffer[videoIndex].getPixWidth()
					|| mImageHeight[videoIndex] != mFrameBuffer[videoIndex].getHeight()
					|| mImageStrideWidth[videoIndex] != mFrameBuffer[videoIndex].getWidth()) {
				mImageWidth[videoIndex] = mFrameBuffer[videoIndex].getPixWidth();
				mImageHeight[videoIndex] = mFrameBuffer[videoIndex].getHeight();
				mImageStrideWidth[videoIndex] = mFrameBuffer[videoIndex].getWidth();
				mTileSrcTransform[videoIndex] = calcSrcTransform(mImageWidth[videoIndex], mImageHeight[videoIndex],
						mImageStrideWidth[videoIndex], mImageHeight[videoIndex]);
				System.arraycopy(mTileSrcTransform[videoIndex], 0, mTileTransform[videoIndex], 0, 16);
				mVideoSizes[videoIndex].mVideoWidth = mImageWidth[videoIndex];
				mVideoSizes[videoIndex].mVideoHeight = mImageHeight[videoIndex];
				updateDisplayRegion(videoIndex);

				if (mVideoInfoCallback != null) {
					mVideoInfoCallback.onUpdateVideoSizeChanged(mStreamId[videoIndex], mImageWidth[videoIndex], mImageHeight[videoIndex]);
				}
			}

			// Called for every tile on every frame because mVideoScreen is shared and still holds
			// the previous tile's geometry.
			mVideoScreen.upDateVertexCoord(mImageWidth[videoIndex], mImageHeight[videoIndex],
					mDrawPosition[videoIndex].mWidth, mDrawPosition[videoIndex].mHeight,
					mSurfaceScaleInfo[videoIndex].scaleMode);

			// 第一次数据
			if (mVideoDataCnt[videoIndex] == 1) {
				ViewLiveStatManager.getInstace().notifyEventTime(2,
						3, new ViewLiveStatManager.StatVideoHeaderInfo(mImageStrideWidth[videoIndex], mImageHeight[videoIndex]));
			}

			tryLockSurfaceDestoryLock();
			// Checked under the lock: surfaceDestroyed sets the flag under the same lock, so once
			// it is set no upload or draw starts until surfaceChanged clears it.
			if (!mSurfaceDestoryedState.get())
			{
				// Each plane is read from its offset in the one frame buffer: frame.position moves
				// the buffer's position and returns it, and loadDataToTexture reads from there.
				loadDataToTexture(mYChannel, frame.position(mFrameBuffer[videoIndex].getOffsetY()),
						mFrameBuffer[videoIndex].getWidthY(), mFrameBuffer[videoIndex].getHeightY());
				loadDataToTexture(mUChannel, frame.position(mFrameBuffer[videoIndex].getOffsetU()),
						mFrameBuffer[videoIndex].getWidthUV(), mFrameBuffer[videoIndex].getHeightUV());
				loadDataToTexture(mVChannel, frame.position(mFrameBuffer[videoIndex].getOffsetV()),
						mFrameBuffer[videoIndex].getWidthUV(), mFrameBuffer[videoIndex].getHeightUV());
				// Marks that the shared textures have held this tile's frame at least once;
				// drawCurrentFrame refuses a tile until then.
				mIsImageLoaded[videoIndex] = true;
				drawCurrentFrame(videoIndex);
			}

			tryUnlockSurfaceDestroyLock();

			// Marked whether or not the upload ran.
			mFrameBuffer[videoIndex].setFrameRendered();

			if (frameChanged) {
				ViewLiveStatManager.getInstace().reportFrameEvent(1);
				if (mVideoDataCnt[videoIndex] == 1) {
					ViewLiveStatManager.getInstace().notifyEventTime(3,
							3);
				}

				final long currentTs = System.currentTimeMillis();
				// The counter decides when its interval is complete; then the coefficient of
				// variation of render intervals is reported for this stream and the counter
				// resets.
				if (mSmoothnessCounter.RenderOneFrame(mStreamId[videoIndex], currentTs)) {
					double cv = mSmoothnessCounter.ComputeCoefficientOfVariationAndReset();
					YYVideoLibMgr.instance().onCoefficientOfVariationOfRenderInterval(
							mUserGroupId[videoIndex],
							mStreamId[videoIndex],
							mSmoothnessCounter.GetIntervalMilliTs(),
							cv
					);
				}

				// Called before the first-frame flag is set, so the first event of a tile is
				// flushed at once.
				onVideoRenderNotify(videoIndex, mUserGroupId[videoIndex], mStreamId[videoIndex], pts, TimeUtil.getTickCountLong(), mFrameBuffer[videoIndex].getLastDecodeTimeStamp());
				mFrames[videoIndex]++;

				// Happens once per tile; unlinking does not reset it, only a new set of tiles from
				// initParams does.
				if (mFirstFrameRendered[videoIndex] == false) {
					YMFLog.info(this, "[Render  ]", "handleVsync notify first frame out, cost time:" +
							(currentTs - mFirstFrameTs[videoIndex]));
					YYVideoLibMgr.instance().onFirstFrameRenderNotify(mUserGroupId[videoIndex], mStreamId[videoIndex], currentTs, currentTs - mFirstFrameTs[videoIndex], mFrames[videoIndex]);

					StateMonitor.instance().NotifyFirstFrameRendered(mStreamId[videoIndex], TimeUtil.getTickCount());
					mFirstFrameRendered[videoIndex] = true;
				}

				// 每次render完毕后，我们也计算下 render 帧率
				mRenderCnt[videoIndex] = mRenderCnt[videoIndex] + 1;
				// Counts changed frames per window: the first call starts the window, and once
				// 1000 ms have passed the count is reported and restarted, e.g. 25 frames by a
				// tick 1010 ms later report 25.
				mCurTime[videoIndex] = TimeUtil.getTickCountLong();
				if (mLastTime[videoIndex] == 0)
					mLastTime[videoIndex] = mCurTime[videoIndex];
				if (mCurTime[videoIndex] - mLastTime[videoIndex] >= 1 * 1000) {
					StateMonitor.instance().NotifyRenderFrameRate(mStreamId[videoIndex], mRenderCnt[videoIndex]);

					mLastTime[videoIndex] = mCurTime[videoIndex];
					mRenderCnt[videoIndex] = 0;
				}
			}
		} else {
			// A present but incomplete frame is skipped without counting.
			if (frame == null) {
				ViewLiveStatManager.getInstace().reportDecError(0);
				if ((mRenderFailCnt[videoIndex]++ % VIDEO_DATA_LOG) == 0)
					YMFLog.info(this, "[Render  ]", "handleVsync failed, frameChanged:" + frameChanged + ", count:" + mRenderFailCnt[videoIndex]);
			}
		}
	}

	/**
	 * Uploads one 8-bit plane into a LUMINANCE texture. It refuses null data, a texture never made
	 * or already released (id -1), and a non-positive size. Storage is reallocated only when the
	 * size differs from the last allocation; otherwise the pixels are replaced in place. Since all
	 * tiles share the three textures, tiles of different frame sizes reallocate each time they
	 * take turns.
	 */
	private void loadDataToTexture(TexturePack pack, Buffer data, int w, int h) {
		if (data == null || pack.textureId <= 0 || w <= 0 || h <= 0) {
			YMFLog.error(this, "[Render  ]", "loadDataToTexture invalid parameter");
			return;
		}

		// Set the texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pack.textureId);

		if (pack.width == w && pack.height == h) {
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
			GlUtil.checkGlErrorNoException("glTexSubImage2D");
		} else {
			// UnpackAlignment默认是4,即要求像素解包按4字节对齐
			// 分配存储空间
			if ((w & 0x03) != 0) {
				// A plane width of 358 gives 358 & 3 = 2, so rows are read byte-aligned; a width
				// of 360 keeps 4-byte rows. The alignment stays set on the context for later
				// uploads.
				YMFLog.info(this, "[Render  ]", "glTexImage2D width:" + w + " GL_UNPACK_ALIGNMENT: 1");
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			} else {
				GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
			}
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
			GlUtil.checkGlErrorNoException("glTexImage2D");
			// Recorded so the next upload of the same size takes the glTexSubImage2D path.
			pack.width = w;
			pack.height = h;
		}
	}

	/**
	 * Builds a tile's texture transform, cropping to the visible part of a padded frame and
	 * flipping it vertically. Applied to a coordinate (s, t), the translate, rotate and scale give
	 * (sx * s, sy * (1 - t)) with sx = (imageWidth - 1) / frameWidth and sy = (imageHeight - 1) /
	 * frameHeight. For a 640x360 picture in 672-wide rows, sx = 639 / 672 ≈ 0.951 and sy = 359 /
	 * 360 ≈ 0.997.
	 */
	private float[] calcSrcTransform(int imageWidth, int imageHeight, int frameWidth, int frameHeight)
	{
		float[] mt = {1.0f, 0.0f, 0.0f, 0.0f,
				0.0f, 1.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 1.0f, 0.0f,
				0.0f, 0.0f, 0.0f, 1.0f};

		imageWidth -= 1;
		imageHeight -= 1;

		Matrix.scaleM(mt, 0, 1.0f * imageWidth / frameWidth, 1.0f * imageHeight / frameHeight, 1.0f);

		Matrix.rotateM(mt, 0, 180, 1.0f, 0.0f, 0.0f);
		Matrix.translateM(mt, 0, 0.0f, -1.0f, 0.0f);

		return mt;
	}

	/**
	 * Draws whatever the shared Y/U/V textures currently hold into this tile's viewport. It
	 * requires a window surface and at least one upload of this tile's own frame.
	 */
	private void drawCurrentFrame(int videoIndex) {
		// Returns without drawing when there is no window surface or this tile has never uploaded
		// a frame.
		if (mVideoWindowSurface != null && mIsImageLoaded[videoIndex]){
			if (!mSurfaceDestoryedState.get()){
				try {
					if (mPlayNotify != null) {
						mPlayNotify.DrawNotify();
					}

					// The first-see event is sent once per tile, measured from mFirstFrameTs.
					if (!mFirstFrameSeeFlag[videoIndex])
					{
						YYVideoLibMgr.instance().onFirstFrameSeeNotify(mUserGroupId[videoIndex], mStreamId[videoIndex], System.currentTimeMillis() - mFirstFrameTs[videoIndex]);
						mFirstFrameSeeFlag[videoIndex] = true;
					}

					if (mVideoInfoCallback != null) {
						mVideoInfoCallback.onUpdatePts(mStreamId[videoIndex], mFrameBuffer[videoIndex].getCurFramePts());
					}

					// The viewport is in GL coordinates, origin at the bottom left, as
					// updateVideoLayout or updateVideoPosition computed it.
					GLES20.glViewport(mDrawPosition[videoIndex].mX, mDrawPosition[videoIndex].mY, mDrawPosition[videoIndex].mWidth, mDrawPosition[videoIndex].mHeight);
					if(!mIsVrStream) {
						mVideoScreen.drawFrame(mYChannel.textureId, mUChannel.textureId, mVChannel.textureId, mTileTransform[videoIndex]);
					} else {
						mVRLibrary.drawFrame(-1, mTileTransform[videoIndex], mYChannel.textureId, mUChannel.textureId, mVChannel.textureId);
					}
				} catch (Throwable t) {
					PlayerExceptionDataStat.getInstance().pushPlayerExceptionDataStat(
							mMultiStreamID,
							PlayerExceptionDataStat.REDERN,
							PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR,
							t.getMessage());

					YMFLog.error(this, "[Render  ]", "drawCurrentFrame exception:" + t.getMessage());

					// A failed draw tears down the window surface as if it were destroyed: vsync
					// stops and nothing is drawn until the next surfaceCreated.
					// handleSurfaceDestroyed also releases the surface lock and wakes any waiter.
					handleSurfaceDestroyed(mSurfaceScaleInfo[videoIndex].surface);
				}
			}
		}
	}

	/**
	 * Runs on the render thread before its loop. It first makes the context current on an
	 * offscreen surface, since building programs, textures and bitmap uploads all need a current
	 * context, then builds the drawers, the three shared textures, the background texture and the
	 * new-frame callback.
	 */
	private void InitEGL() {
		mEglCore = new EglCore();
		mEnvSurface = mEglCore.createOffscreenSurface(320,240);
		mEglCore.makeCurrent(mEnvSurface);

		mVideoScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_YUV));
		mVideoScreen.setUseMultiVideoview(true);
		mBackgroundScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
		mVRLibrary = new VRLibrary(getContext().getApplicationContext());
		mVRLibrary.initLibrary(false);

		// Same vertical flip as calcSrcTransform, with no cropping: the background is drawn with it.
		mSrcTransform = new float[]{1.0f, 0.0f, 0.0f, 0.0f,
				0.0f, 1.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 1.0f, 0.0f,
				0.0f, 0.0f, 0.0f, 1.0f};
		Matrix.rotateM(mSrcTransform, 0, 180, 1.0f, 0.0f, 0.0f);
		Matrix.translateM(mSrcTransform, 0, 0.0f, -1.0f, 0.0f);
		mTransform = new float[16];
		System.arraycopy(mSrcTransform, 0, mTransform, 0, 16);

		// Allocated without storage; the first loadDataToTexture call gives each its size.
		mYChannel.textureId = genTexture();
		mUChannel.textureId = genTexture();
		mVChannel.textureId = genTexture();

		mPlayNotify = new PlayNotify();
		mPlayNotify.Init();

		mVideoRenderNotifys.clear();

		if (mBackGroundBitmap != null)
		{
			mBackGroundTexture = GLUtil.genTextureWithBitmap(mBackGroundBitmap);
		}

		// 新YUV帧到达的回调：就绪时投递到渲染线程，否则直接标记为已渲染
		mFrameCallbck = new newYUVFrameArrivedCallBack() {
			@Override
			public void onNewYUVFrameArrive() {
				if (mReady.get())
				{
					mHandler.sendMessage(
							mHandler.obtainMessage(MSG_NEW_YUV_FRAME_ARRIVE));
				}
				else
				{
					// Without a running looper no render will come, so each buffer's frame is
					// marked rendered at once.
					if (mFrameBuffer == null)
						return;

					for (int i=0; i<mTotalVideoCnt; i++)
					{
						if (mFrameBuffer[i] == null)
							continue;

						mFrameBuffer[i].setFrameRendered();
					}
				}
			}
		};

		// Buffers made before the thread started get the callback here.
		if (mFrameBuffer != null )
		{
			for (int i=0; i<mTotalVideoCnt; i++)
			{
				if (mFrameBuffer[i] == null)
					continue;
				mFrameBuffer[i].setYUVFrameArriveCallback(mFrameCallbck);
			}
		}
	}

	/**
	 * Creates one texture with linear filtering and clamped edges; it has no storage until its
	 * first upload.
	 */
	private int genTexture() {
		int[] textures = new int[1];

		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		/*
		 利用参数设置绘制的图片怎样显示 .
		 GL_TEXTURE_WRAP_S 和 GL_TEXTURE_WRAP_T  分别控制图片的横向和竖向是否重复
		 参数是：
		 GL_CLAMP_TO_EDGE (拉伸最外边的一圈像素）
		 GL_REPEAT (重复图片）
		 */
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);

		return textures[0];
	}

	/**
	 * Deletes the texture and resets the pack, so loadDataToTexture refuses it and a later
	 * allocation starts fresh; a pack already at -1 is left alone.
	 */
	private void releaseTexture(TexturePack pack) {
		if (pack.textureId < 0) return;

		int[] textures = new int[1];
		textures[0] = pack.textureId;

		GLES20.glDeleteTextures(1, textures, 0);
		pack.textureId = -1;
		pack.width = -1;
		pack.height = -1;
	}

	/**
	 * Tears down everything the render thread made: vsync stops first so no new messages arrive,
	 * per-tile buffers and notifiers go next, textures and programs are deleted while the context
	 * is still current, then the window and offscreen surfaces are released and last the context.
	 * The surface lock is held throughout except for the final context release. mFrameBuffer,
	 * mSurfaceScaleInfo and mDrawPosition end null, and init rebuilds them through initParams.
	 */
	private void DeInitEGL() {
		YMFLog.info(this, "[Render  ]", "YCustomGLVideoView DeInitEGL");

		mVsyncRelay.UnRegisterVsyncNotifier(this);

		tryLockSurfaceDestoryLock();

		for (int i = 0; i < mTotalVideoCnt && mFrameBuffer != null; i++) {
			if (mFrameBuffer[i] == null)
			{
				continue;
			}

			mFrameBuffer[i].release();
			mFrameBuffer[i] = null;
		}
		mFrameBuffer = null;

		if (mPlayNotify != null) {
			mPlayNotify.Release();
			mPlayNotify = null;
		}

		if (mSurfaceScaleInfo != null) {
			for (int i = 0; i < mTotalVideoCnt; i++) {
				if (mSurfaceScaleInfo[i] == null)
				{
					continue;
				}

				mSurfaceScaleInfo[i].videoView = null;
				mSurfaceScaleInfo[i].surface = null;
				mSurfaceScaleInfo[i] = null;
			}
			mSurfaceScaleInfo = null;
		}

		if (mYChannel != null) {
			releaseTexture(mYChannel);
		}

		if (mUChannel != null) {
			releaseTexture(mUChannel);
		}

		if (mVChannel != null) {
			releaseTexture(mVChannel);
		}

		// free mDrawPosition
		for (int i=0; i<mTotalVideoCnt; i++)
		{
			if (mDrawPosition == null || mDrawPosition[i] == null)
			{
				continue;
			}

			mDrawPosition[i] = null;
		}
		mDrawPosition = null;

		if (mBackGroundTexture > 0)
		{
			int[] textures = new int[1];
			textures[0] = mBackGroundTexture;

			GLES20.glDeleteTextures(1, textures, 0);
			mBackGroundTexture = -1;
		}

		if (mVideoScreen != null) {
			mVideoScreen.release(true);
			mVideoScreen = null;
		}

		if (mBackgroundScreen != null) {
			mBackgroundScreen.release(true);
			mBackgroundScreen = null;
		}

		if(mVRLibrary != null) {
			mVRLibrary.destroyLibrary();
		}

		if (mVideoWindowSurface != null) {
			mVideoWindowSurface.release();
			mVideoWindowSurface = null;
		}

		// The context is detached before its last surface is released.
		if (mEnvSurface != null){
			mEglCore.makeNothingCurrent();
			mEglCore.releaseSurface(mEnvSurface);
			mEnvSurface = null;
		}

		tryUnlockSurfaceDestroyLock();

		if (mEglCore != null){
			mEglCore.release();
			mEglCore = null;
		}
	}

	/**
	 * Computes this tile's fit region and rotated transform. Rotation applies when orientationType
	 * is Force, or Auto with the video and the surface differing in portrait versus landscape: a
	 * 1280x720 video on a 720x1280 surface is rotated, on a 1280x720 surface it is not. For any
	 * angle other than 0 or 180 the video's width and height are swapped before fitting. The
	 * result fills the view fields of mVideoSizes, read by updateVideoPosition and for
	 * mViewVideoInfo.
	 */
	private void updateDisplayRegion(int videoIndex)
	{
		// Returns early once DeInitEGL has cleared the scale info.
		if (mSurfaceScaleInfo == null)
			return;

		Size si;

		if (mSurfaceScaleInfo[videoIndex].orientationType == OrientationType.Force
				|| (mSurfaceScaleInfo[videoIndex].orientationType == OrientationType.Auto &&
				(mVideoSizes[videoIndex].mVideoWidth < mVideoSizes[videoIndex].mVideoHeight) != (mVideoSizes[videoIndex].mVideoSurfaceWidth < mVideoSizes[videoIndex].mVideoSurfaceHeight))){

			if (mSurfaceScaleInfo[videoIndex].rotateAngle == 0 || mSurfaceScaleInfo[videoIndex].rotateAngle == 180)
				si = VideoSizeUtils.CalcFitSize(mVideoSizes[videoIndex].mVideoWidth, mVideoSizes[videoIndex].mVideoHeight,
						mVideoSizes[videoIndex].mVideoSurfaceWidth, mVideoSizes[videoIndex].mVideoSurfaceHeight,
						mSurfaceScaleInfo[videoIndex].scaleMode);
			else
				si = VideoSizeUtils.CalcFitSize(mVideoSizes[videoIndex].mVideoHeight, mVideoSizes[videoIndex].mVideoWidth,
						mVideoSizes[videoIndex].mVideoSurfaceWidth, mVideoSizes[videoIndex].mVideoSurfaceHeight,
						mSurfaceScaleInfo[videoIndex].scaleMode);

			// Rotates about the texture centre (0.5, 0.5). It always starts from the tile's source
			// transform, so repeated calls do not accumulate angles.
			Matrix.translateM(mTileTransform[videoIndex], 0, mTileSrcTransform[videoIndex], 0, 0.5f, 0.5f, 0.0f);
			Matrix.rotateM(mTileTransform[videoIndex], 0, mSurfaceScaleInfo[videoIndex].rotateAngle, 0.0f, 0.0f, 1.0f);
			Matrix.translateM(mTileTransform[videoIndex], 0, -0.5f, -0.5f, 0.0f);
		} else {
			// Unrotated: back to the tile's source transform.
			System.arraycopy(mTileSrcTransform[videoIndex], 0, mTileTransform[videoIndex], 0, 16);

			si = VideoSizeUtils.CalcFitSize(
					mVideoSizes[videoIndex].mVideoWidth, mVideoSizes[videoIndex].mVideoHeight,
					mVideoSizes[videoIndex].mVideoSurfaceWidth, mVideoSizes[videoIndex].mVideoSurfaceHeight, mSurfaceScaleInfo[videoIndex].scaleMode);
		}
		mVideoSizes[videoIndex].mViewX = si.x;
		mVideoSizes[videoIndex].mViewY = si.y;
		mVideoSizes[videoIndex].mViewWidth = si.width;
		mVideoSizes[videoIndex].mViewHeight = si.height;
	}

	// ********************* 处理消息循环
	private void handleSurfaceRedrawNeeded(Surface surface) {
		// Redraws every tile from the shared textures without uploading and records how long that
		// took.
		long startTime = System.currentTimeMillis();

		// 绘制当前帧
		tryLockSurfaceDestoryLock();

		for(int i=0; i<mTotalVideoCnt; i++) {
			drawCurrentFrame(i);
		}

		tryUnlockSurfaceDestroyLock();

		long endTime = System.currentTimeMillis();

		long renderTime = endTime - startTime;
		VideoDataStatHelper.putRenderTime(renderTime);
	}

	/**
	 * Binds the holder's new Surface as the EGL window surface and starts vsync rendering. Any old
	 * window surface is released after making the offscreen surface current, so the context is
	 * never left on a released surface. If creation fails the error is logged, mVideoWindowSurface
	 * stays null and draws are skipped, though vsync is still registered.
	 */
	private void handleSurfaceCreated(Surface surface) {
		tryLockSurfaceDestoryLock();

		if (mVideoWindowSurface != null) {
			mEglCore.makeCurrent(mEnvSurface);
			mVideoWindowSurface.release();
			mVideoWindowSurface = null;
		}

		try
		{
			mVideoWindowSurface = new WindowSurface(mEglCore, surface, false);
			mVideoWindowSurface.makeCurrent();
		} catch (Throwable t) {
			YMFLog.error(this, "[Render  ]", "handleSurfaceCreated exception:" + t.getMessage());
		} finally {
			tryUnlockSurfaceDestroyLock();
		}

		// open vsync for start
		mSmoothnessCounter.ResetToInitialState();
		// Registered after the surface exists, so the first vsync render has a target.
		mVsyncRelay.RegisterVsyncNotifier(YCustomGLVideoViewHighEGLMultiVideo.this);
	}

	/**
	 * Non-zero only for the rows-and-columns constructor, selecting the grid layout;
	 * handleUpdateMultiVideoViewParams sets it to 0.
	 */
	private int mRowCnt = 0;
	private int mColCnt = 0;
	/**
	 * Length of every per-tile array; 0 for the layout-inflated constructors until a layout
	 * arrives.
	 */
	private int mTotalVideoCnt = 0;
	/**
	 * Per tile: the GL viewport, with y counted from the bottom of the surface.
	 */
	private VideoPosition[] mDrawPosition;

	/**
	 * -1 until InitEGL or a layout update makes the texture; renderFrame draws the background only
	 * when it is above 0.
	 */
	private int mBackGroundTexture = -1;
	private Bitmap mBackGroundBitmap = null;
	private VideoPosition mBackGroundPosition = null;

	/**
	 * The caller's positions in view coordinates, y counted from the top; kept so GL positions can
	 * be recomputed when the surface size changes and so init can rebuild the tiles.
	 */
	private VideoPosition[] originposition;
	private VideoPosition originBackGroundPosition;

	// 标识是否调用过first frame see
	private boolean[] mFirstFrameSeeFlag;

	/**
	 * Reports tile 0's fit position for any stream id.
	 */
	private YspVideoViewInfo mViewVideoInfo = new YspVideoViewInfo();

	/**
	 * Passed as the stream id to every exception statistic from this view.
	 */
	private long mMultiStreamID = 11111;

	/**
	 * Converts the caller's view positions to GL viewports by flipping y against the surface
	 * height: a tile at y 100 with height 300 on a 1280-high surface gets viewport y 1280 - 100 -
	 * 300 = 880. The background is converted the same way. A single tile with width and height
	 * both -2 fills the surface instead.
	 */
	private void updateVideoLayout()
	{
		if(mTotalVideoCnt == 1 && (originposition[0].mWidth == -2) &&
				(originposition[0].mHeight == -2)) {
			// 单路视频且宽高为-2时铺满整个surface
			mDrawPosition[0].mX = 0;
			mDrawPosition[0].mY = 0;
			mDrawPosition[0].mWidth = mSurfaceWidth;
			mDrawPosition[0].mHeight = mSurfaceHeight;

			// In the fill case only the background's y is reset; its x and size keep their last
			// values.
			mBackGroundPosition.mY = 0;
		} else {
			for (int i = 0; i < mTotalVideoCnt; i++) {
				mDrawPosition[i].mX = originposition[i].mX;
				mDrawPosition[i].mY = mSurfaceHeight - originposition[i].mY - originposition[i].mHeight;
				mDrawPosition[i].mWidth = originposition[i].mWidth;
				mDrawPosition[i].mHeight = originposition[i].mHeight;
			}

			mBackGroundPosition.mX = originBackGroundPosition.mX;
			mBackGroundPosition.mY = mSurfaceHeight - originBackGroundPosition.mY - originBackGroundPosition.mHeight;

			mBackGroundPosition.mHeight = originBackGroundPosition.mHeight;
			mBackGroundPosition.mWidth = originBackGroundPosition.mWidth;
		}
	}

	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	/**
	 * Records the new surface size, recomputes every tile's GL position and display region,
	 * reports the positions and redraws all tiles. The size is stored before the layout step
	 * because updateVideoLayout reads mSurfaceHeight.
	 */
	private void handleSurfaceChanged(Surface surface, int width, int height) {

		for (int i = 0; i < mTotalVideoCnt; i++)
		{
			mVideoSizes[i].mVideoSurfaceWidth = width;
			mVideoSizes[i].mVideoSurfaceHeight = height;
		}

		mSurfaceWidth = width;
		mSurfaceHeight = height;

		if (mVRLibrary != null) {
			mVRLibrary.updateViewport(mVideoSizes[0].mVideoSurfaceWidth, mVideoSizes[0].mVideoSurfaceHeight);
		}

		if (mRowCnt != 0) {
			// A view made by rows and columns cuts its grid over the whole surface, under a
			// background stretched over it; updateDisplayRegion sets tile 0's sizes again below.
			mVideoSizes[0].mViewX = 0;
			mVideoSizes[0].mViewY = 0;
			mVideoSizes[0].mViewWidth = width;
			mVideoSizes[0].mViewHeight = height;
			updateVideoPosition(0);
			mBackGroundPosition.mWidth = width;
			mBackGroundPosition.mHeight = height;
		} else {
			updateVideoLayout();
		}

		// Reported before the display regions are recomputed; those do not touch mDrawPosition.
		StateMonitor.NotifyMultiVideoSurfaceChangePosition(mDrawPosition, mBackGroundPosition);

		for (int i = 0; i < mTotalVideoCnt; i++)
		{
			updateDisplayRegion(i);
		}

		tryLockSurfaceDestoryLock();

		for(int i=0; i<mTotalVideoCnt; i++) {
			drawCurrentFrame(i);
		}

		tryUnlockSurfaceDestroyLock();

		// Only tile 0's fit position is exposed through getVideoViewInfo.
		mViewVideoInfo.viewX = mVideoSizes[0].mViewX;
		mViewVideoInfo.viewY = mVideoSizes[0].mViewY;
	}

	/**
	 * Locks only when this thread holds no count, so the lock is never held more than once;
	 * calling it again inside a locked section does nothing.
	 */
	private void tryLockSurfaceDestoryLock() {
		if (mSurfaceDestoryedLock.getHoldCount() == 0) {
			mSurfaceDestoryedLock.lock();
		}
	}

	/**
	 * Releases every hold this thread has, so an inner lock and unlock pair ends an outer section
	 * too: after handleVsync returns inside renderFrame, the rest of that frame runs unlocked.
	 * With nothing held the loop does not run, which lets the handler's finally call it after
	 * every message.
	 */
	private void tryUnlockSurfaceDestroyLock() {
		try {
			while (mSurfaceDestoryedLock.getHoldCount() != 0) {
				mSurfaceDestoryedLock.unlock();
			}
		} catch (java.lang.IllegalMonitorStateException ie) {
			YMFLog.warn(this, "[Render  ]", "tryUnlockSurfaceDestroyLock more than once, exception:" + ie.toString());
		}
	}

	/**
	 * Stops vsync, releases the window surface after moving the context to the offscreen surface,
	 * drops the per-tile surface references and wakes surfaceDestroyed. The GL context and
	 * textures survive, so a later surfaceCreated only needs a new window surface.
	 */
	private void handleSurfaceDestroyed(Surface surface) {
		mVsyncRelay.UnRegisterVsyncNotifier(this);
		tryLockSurfaceDestoryLock();

		if (mVideoWindowSurface != null) {
			mEglCore.makeCurrent(mEnvSurface);
			mVideoWindowSurface.release();
			mVideoWindowSurface = null;
		}

		if (mSurfaceScaleInfo != null) {
			for (int i = 0; i < mTotalVideoCnt; i++) {
				if (mSurfaceScaleInfo[i] == null)
					continue;

				mSurfaceScaleInfo[i].videoView = null;
				mSurfaceScaleInfo[i].surface = null;
			}
		}

		tryUnlockSurfaceDestroyLock();

		// Also reached from drawCurrentFrame, where nothing waits and notifyAll has no effect.
		synchronized (mSurfaceDestroyLock) {
			mSurfaceDestroyLock.notifyAll();
		}
	}

	/**
	 * Applies one mode to every tile, recomputes each display region and redraws all tiles.
	 */
	private void handleSetScaleMode(ScaleMode mode) {

		for(int i=0; i<mTotalVideoCnt; i++) {
			mSurfaceScaleInfo[i].scaleMode = mode;

			updateDisplayRegion(i);
		}

		tryLockSurfaceDestoryLock();

		for(int i=0; i<mTotalVideoCnt; i++) {
			drawCurrentFrame(i);
		}

		tryUnlockSurfaceDestroyLock();
	}

	private void handleSetScaleModeEx(ScaleModeEx param)
	{
		int videoIndex = param.videoIndex;

		if (videoIndex < 0 || videoIndex >= mTotalVideoCnt)
		{
			YMFLog.error(this, "[Render  ]", "handleSetScaleModeEx, videoIndex is illegal...");
			return;
		}

		if (mSurfaceScaleInfo == null) {
			YMFLog.error(this, "[Render  ]", "handleSetScaleModeEx, mSurfaceScaleInfo is null...");
			return;
		}

		mSurfaceScaleInfo[videoIndex].scaleMode = param.scaleMode;
		updateDisplayRegion(videoIndex);

		tryLockSurfaceDestoryLock();
		drawCurrentFrame(videoIndex);
		tryUnlockSurfaceDestroyLock();
	}

	/**
	 * Copies the tile's current picture as RGB565 unless the tile was never linked, and always
	 * notifies the caller, even after an exception, so it wakes without waiting the full 500 ms.
	 * ByteBuffer.wrap shares the picture's array rather than copying it.
	 */
	private void handleGetScreenShot(ScreenShotInfo screenShot) {
		try {
			screenShot.isSuccess = false;
			RGB565ImageWithNoPadding img = new RGB565ImageWithNoPadding();
			if (mStreamId[screenShot.videoIndex] != 0 && mFrameBuffer[screenShot.videoIndex].GetCurrentPictureDataRGB565(img)) {
				screenShot.height = img.mHeight;
				screenShot.width = img.mWidth;
				screenShot.pixelBuffer = ByteBuffer.wrap(img.mData);
				screenShot.isSuccess = true;
			}
		} catch (Throwable t) {
			YMFLog.error(this, "[Render  ]", "handleGetScreenShot wxception:" + t.getMessage());
		}

		synchronized (mScreenShotLock) {
			mScreenShotLock.notifyAll();
		}
	}

	private void handleSetPlayListner(PlayListner pl) {
		mPlayNotify.setPlayListner(pl);
	}

	/**
	 * Single-video link on tile 0; reached only through MSG_LINKTOSTREAM.
	 */
	private void handleLinktoStream(long userGroupId, long streamId) {
		mUserGroupId[0] = userGroupId;
		mStreamId[0] = streamId;

		mFrameBuffer[0].linkToStream(userGroupId, streamId);
		mPlayNotify.EndPlay(false);
		mPlayNotify.setVideoIds(userGroupId, streamId);
	}

	// 为了处理多视频
	private void handleLinktoStreamExt(long userGroupId, long streamId, int videoIndex) {
		YMFLog.info(this, "[Render  ]", " handleLinktoStreamExt streamID:" + streamId + " videoIndex:" + videoIndex);

		// The ids are set before the buffer is linked. mPlayNotify keeps one pair of ids, so it
		// follows the most recently linked tile.
		mUserGroupId[videoIndex] = userGroupId;
		mStreamId[videoIndex] = streamId;

		mFrameBuffer[videoIndex].linkToStream(userGroupId, streamId);
		mPlayNotify.EndPlay(false);
		mPlayNotify.setVideoIds(userGroupId, streamId);
	}

	private void handleUnlinktoStream(long userGroupId, long streamId) {
		// Clears the pts StateMonitor keeps for the stream, then unlinks; the id -1 makes
		// renderFrame skip tile 0.
		StateMonitor.NotifyClearPts(streamId);

		mFrameBuffer[0].unLinkFromStream(userGroupId, streamId);
		mUserGroupId[0] = -1;
		mStreamId[0] = -1;
		if (mPlayNotify != null) {
			mPlayNotify.EndPlay(true);
		}
	}

	// 多视频
	private void handleUnlinktoStreamExt(long userGroupId, long streamId, int videoIndex) {
		YMFLog.info(this, "[Render  ]", "handleUnlinktoStreamExt streamID:" + streamId + " videoIndex:" + videoIndex);

		mFrameBuffer[videoIndex].unLinkFromStream(userGroupId, streamId);
		// -1 makes renderFrame skip this tile from the next frame on; the screenshot paths still
		// try it, since only 0 counts as never linked.
		mUserGroupId[videoIndex] = -1;
		mStreamId[videoIndex] = -1;
		if (mPlayNotify != null) {
			mPlayNotify.EndPlay(true);
		}
	}

	/**
	 * Applies one angle and orientation type to all tiles, then redraws them.
	 */
	private void handleSetOrientation(int rotate, OrientationType type) {
		for(int i=0; i<mTotalVideoCnt; i++) {
			mSurfaceScaleInfo[i].rotateAngle = rotate;
			mSurfaceScaleInfo[i].orientationType = type;

			updateDisplayRegion(i);
		}

		tryLockSurfaceDestoryLock();

		for(int i=0; i<mTotalVideoCnt; i++) {
			drawCurrentFrame(i);
		}

		tryUnlockSurfaceDestroyLock();
	}

	// 为了多视频
	private void handleGetVideoScreenshotExt(ScreenShotInfo screenShot) {
		// Same as handleGetScreenShot for the requested tile, with a log line on success.
		try {
			screenShot.isSuccess = false;

			RGB565ImageWithNoPadding img = new RGB565ImageWithNoPadding();
			if (mStreamId[screenShot.videoIndex] != 0 && mFrameBuffer[screenShot.videoIndex].GetCurrentPictureDataRGB565(img)) {
				screenShot.height = img.mHeight;
				screenShot.width = img.mWidth;
				screenShot.pixelBuffer = ByteBuffer.wrap(img.mData);
				screenShot.isSuccess = true;

				YMFLog.info(this, "[Render  ]", "handleGetVideoScreenshotExt:" + mStreamId[screenShot.videoIndex]);
			}
		} catch (Throwable t) {
			YMFLog.error(this, "[Render  ]", "handleGetScreenShot exception:" + t.getMessage());
		}

		synchronized (mScreenShotLock) {
			mScreenShotLock.notifyAll();
		}
	}

	/**
	 * Per tile: whether a changed frame has been rendered yet, and when the first-frame
	 * measurement started.
	 */
	private boolean[] mFirstFrameRendered;
	private long[] mFirstFrameTs;

	/**
	 * Per tile: changed frames rendered in total, and those in the current one-second window with
	 * its start and latest tick.
	 */
	private int[] mFrames;
	private int[] mRenderCnt;
	private long[] mCurTime;
	private long[] mLastTime;


	/**
	 * Runs on the render thread and dispatches each message to the view's handle method. It holds
	 * the view weakly, so queued messages do not keep it alive; once the view is gone, messages
	 * are dropped with a warning.
	 */
	private static class RenderHandler extends Handler {
		private WeakReference<YCustomGLVideoViewHighEGLMultiVideo> mWeakWay;

		public RenderHandler(YCustomGLVideoViewHighEGLMultiVideo view) {
			mWeakWay = new WeakReference<YCustomGLVideoViewHighEGLMultiVideo>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Quit is handled before the view is looked up: the looper stops, pending messages are
			// dropped and the reference cleared, so run's loop returns and its finally tears down
			// EGL.
			if (MSG_QUIT == what) {
				Looper loop = Looper.myLooper();
				if (null != loop) {
					loop.quit();

					removeCallbacksAndMessages(null);

					mWeakWay = null;
					YMFLog.info(this, "[Render  ]", "handleMessage: mWeakWay = null");
				}
				return;
			}

			YCustomGLVideoViewHighEGLMultiVideo customGLVideoView = mWeakWay.get();
			if (null == customGLVideoView) {
				YMFLog.warn(this, "[Render  ]", "handleMessage: hardDecodeWay is null");
				return;
			}

			try
			{
				switch (what) {
					case MSG_SURFACE_REDRAWNEEDED:
						customGLVideoView.handleSurfaceRedrawNeeded((Surface) msg.obj);
						break;
					case MSG_SURFACE_CREATED:
						customGLVideoView.handleSurfaceCreated((Surface) msg.obj);
						break;
					case MSG_SURFACE_CHANGED:
						customGLVideoView.handleSurfaceChanged((Surface) msg.obj, msg.arg1, msg.arg2);
						break;
					case MSG_SURFACE_DESTROYED:
						customGLVideoView.handleSurfaceDestroyed((Surface) msg.obj);
						break;
					case MSG_SET_SCALEMODE:
						customGLVideoView.handleSetScaleMode((ScaleMode) msg.obj);
						break;
					case MSG_GET_SCREENSHOT:
						customGLVideoView.handleGetScreenShot((ScreenShotInfo) msg.obj);
						break;
					case MSG_SET_PLAYLISTENER:
						customGLVideoView.handleSetPlayListner((PlayListner) msg.obj);
						break;
					case MSG_LINKTOSTREAM: {
						StreamInfo si = (StreamInfo) msg.obj;
						customGLVideoView.handleLinktoStream(si.userGroupId, si.streamId);
					}
					break;
					case MSG_UNLINKTOSTREAM: {
						StreamInfo si = (StreamInfo) msg.obj;
						customGLVideoView.handleUnlinktoStream(si.userGroupId, si.streamId);
					}
					break;
					case MSG_SET_ORIENTATION:
						customGLVideoView.handleSetOrientation(msg.arg1, (OrientationType) msg.obj);
						break;

					case MSG_VSYNC_ARRIVED:
						customGLVideoView.handleOnVsyncArrived((Long) msg.obj);
						break;

					case MSG_SET_SCALEMODEEXT:
						customGLVideoView.handleSetScaleModeEx((ScaleModeEx) msg.obj);
						break;

					case MSG_LINKTOSTREAMEXT: {
						StreamInfo si = (StreamInfo) msg.obj;
						customGLVideoView.handleLinktoStreamExt(si.userGroupId, si.streamId, si.videoIndex);
					}

					break;
					case MSG_UNLINKTOSTREAMEXT: {
						StreamInfo si = (StreamInfo) msg.obj;
						customGLVideoView.handleUnlinktoStreamExt(si.userGroupId, si.streamId, si.videoIndex);
					}
					break;

					case MSG_GET_SCREENSHOTEXT: {
						customGLVideoView.handleGetVideoScreenshotExt((ScreenShotInfo) msg.obj);
					}
					break;

					case MSG_SETVIDEINFOCALLBACK: {
						IVideoInfoCallback callback = (IVideoInfoCallback) msg.obj;
						customGLVideoView.handleSetVideoInfoCallback(callback);
					}
					break;

					case MSG_UPDATE_LAYOUT:
					{
						customGLVideoView.handleUpdateMultiVideoViewParams((YMultiVideoViewParams)msg.obj);
					}
					break;

					// new YUV 到了
					case MSG_NEW_YUV_FRAME_ARRIVE:
					{
						customGLVideoView.handleNewYUVFrameArrived();
					}
					break;
				}
			}
			catch (Exception e)
			{
				//防止崩溃
				YMFLog.error(this, "[Render  ]", " handleMessage exception::" + YMFLog.stackTraceOf(e));
			}
			finally
			{
				// Always releases the surface lock, so a handler that throws between its own lock
				// and unlock cannot leave the UI thread's surface callbacks blocked.
				customGLVideoView.tryUnlockSurfaceDestroyLock();
			}
		}
	}

	/**
	 * Runs on the render thread; the callback is then invoked from there with size changes and
	 * pts.
	 */
	public void handleSetVideoInfoCallback(IVideoInfoCallback callback) {
		mVideoInfoCallback = callback;
	}

	@Override
	public void setVideoInfoCallback(IVideoInfoCallback callback) {
		if( mReady.get())
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SETVIDEINFOCALLBACK, callback));
	}

	/**
	 * Returns the same tile-0 information whatever stream id is given.
	 */
	@Override
	public YspVideoViewInfo getVideoViewInfo(long streamid) {
		if (mViewVideoInfo != null)
			return mViewVideoInfo;
		else
		{
			YMFLog.error(this, "[Render  ]", "getVideoViewPostionInfo return null");
			return null;
		}
	}
}
