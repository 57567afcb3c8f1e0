/*
 * Draws several decoded video streams into their own rectangles of one SurfaceView, giving each
 * slot a native view handle, a bitmap and a direct pixel buffer. The constructor starts a private
 * Looper thread. Public calls from the UI thread (surface callbacks, link and unlink, scale mode,
 * layout updates, screenshots, vsync) only post messages, and RenderHandler hands each one to a
 * handle* method on that thread. createByteBuffer allocates a slot's buffer and bitmap, and
 * drawCanvas records where the next frame goes. On every second vsync the render thread locks the
 * canvas, draws the background, then copies each slot's buffer into its bitmap and draws it.
 * release posts MSG_QUIT and waits up to 500 ms for run's finally block to call deInit.
 */
package com.yy.videoplayer.videoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.stat.YMFPlayerUsrBehaviorStat;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * As SurfaceHolder.Callback it follows the surface, as Runnable it is the render thread's body,
 * and once init registers it with VsyncRelay, each vsync drives a draw pass.
 */
public class YVideoViewMultiVideo extends SurfaceView implements
		SurfaceHolder.Callback, Runnable, VsyncRelay.VsyncNotifier,
		YSpVideoView {
	public static final String TAG = "YVideoViewMultiVideo";
	/**
	 * MSG_QUIT is handled before the weak reference is read, so the looper still quits after the
	 * view has been collected.
	 */
	public static final int MSG_QUIT = 0;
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
	private static final int MSG_UPDATE_LAYOUT = 14;

	/**
	 * One native view handle per slot, from CreateView. Handles are 0 when the native library is
	 * not loaded, and the array is null after deInit.
	 */
	private long[] context;

	private int bgColor = 0;
	/**
	 * Per-slot bitmaps that handleVsync refills from bmpByteBuffer before each draw;
	 * createByteBuffer recycles and replaces them.
	 */
	private Bitmap[] drawBmp;
	/**
	 * Direct buffers of bits / 8 * width * height bytes that createByteBuffer returns to the
	 * caller for pixel data.
	 */
	private ByteBuffer[] bmpByteBuffer;
	/**
	 * picWidth and picHeight hold the size of the most recent createByteBuffer call for any slot,
	 * not per slot.
	 */
	protected int picWidth = 0;
	protected int picHeight = 0;
	PlayNotify playNotify;

	/**
	 * Per slot, starting as AspectFit; handleSetScaleModeEx records the mode here and passes it to
	 * the native view.
	 */
	VideoConstant.ScaleMode[] mScaleMode;

	/**
	 * When true, handleVsync rotates a picture whose portrait/landscape shape differs from the
	 * canvas.
	 */
	boolean mAutoOrientation = false;
	/**
	 * Set false by init once the notifier exists and true by deInit; isReleased returns it.
	 */
	boolean mIsReleased = false;

	/**
	 * 渲染线程代码逻辑：
	 * 
	 * 1） init：初始化handler与surfaceView；
	 * 
	 * 2）loop：消息循环，处理surface创建/改变/销毁、渲染模式、截图、回调设置、
	 * vsync、link/unlink、布局更新以及退出等消息；
	 * 
	 * 3）deinit:反初始化。
	 **/

	// 渲染线程类
	@SuppressLint("HandlerLeak")
	private static class RenderHandler extends Handler {
		// 持有对象的弱引用
		private WeakReference<YVideoViewMultiVideo> mWeakWay;

		/**
		 * Built in run after Looper.prepare, so it is bound to the render thread's looper. The
		 * weak reference keeps queued messages from holding the view alive.
		 */
		public RenderHandler(YVideoViewMultiVideo view) {
			mWeakWay = new WeakReference<YVideoViewMultiVideo>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			// 退出消息直接在消息队列执行
			if (MSG_QUIT == what) {
				// The quit is followed by removeCallbacksAndMessages, so nothing still queued
				// reaches a handle* method after the loop ends.
				Looper loop = Looper.myLooper();
				if (null != loop) {
					loop.quit();
					this.removeCallbacksAndMessages(null);
				}
				return;
			}

			// Messages that arrive after the view has been collected are dropped with a warning.
			YVideoViewMultiVideo view = mWeakWay.get();

			if (view == null) {
				YMFLog.warn(this, "[Render  ]",
						"handleMessage: MultiVideoRender is null");
				return;
			}

			// Each case casts msg.obj to the type its sender posted. MSG_SURFACE_CHANGED also
			// carries width in arg1 and height in arg2.
			switch (what) {
			case MSG_SET_PLAYLISTENER:
				view.handleSetPlayListner((PlayNotify.PlayListner) msg.obj);
				break;
			case MSG_SURFACE_CREATED:
				view.handleSurfaceCreated((Surface) msg.obj);
				break;
			case MSG_SURFACE_CHANGED:
				view.handleSurfaceChanged((Surface) msg.obj,
						msg.arg1, msg.arg2);
				break;
			case MSG_SURFACE_DESTROYED:
				view.handleSurfaceDestroyed((Surface) msg.obj);
				break;
			case MSG_SET_SCALEMODE:
				ScaleModeInfo info = (ScaleModeInfo) msg.obj;
				view.handleSetScaleModeEx(info.videoIndex,
						info.mode);
				break;
			case MSG_GET_SCREENSHOT:
				view
						.handleGetScreenShot((ScreenShotInfo) msg.obj);
				break;
			case MSG_VSYNC_ARRIVED:
				// OnVsyncArrived's long frame time was boxed as a Long when the message was
				// obtained.
				view.handleOnVsyncArrived((Long) msg.obj);
				break;
			case MSG_LINKTOSTREAMEXT:
				StreamInfo si = (StreamInfo) msg.obj;
				view.handleLinktoStreamExt(si.userGroupId,
						si.streamId, si.videoIndex);
				break;
			case MSG_UNLINKTOSTREAMEXT:
				StreamInfo sie = (StreamInfo) msg.obj;
				view.handleUnlinkFromStreamExt(sie.userGroupId,
						sie.streamId, sie.videoIndex);
				break;
			case MSG_UPDATE_LAYOUT:
				view
						.handleUpdateMultiVideoViewParams((YMultiVideoViewParams) msg.obj);
			}
		}
	}

	/**
	 * Null until run creates it; most senders check mReady first so that they never post before it
	 * exists.
	 */
	private RenderHandler mHandler;
	/**
	 * run sets it true after init and before it wakes the constructor, and sets it false after the
	 * loop returns. Calls made while it is false are dropped, not queued.
	 */
	private AtomicBoolean mReady = new AtomicBoolean(false);
	/**
	 * Per-slot stream ids: 0 until linked, -1 after unlink. The draw pass skips -1 slots, and a
	 * screenshot of a 0 slot is a black bitmap.
	 */
	private long[] mStreamId;
	private long[] mGroupId;

	/**
	 * mRenderCnt, mCurTime and mLastTime make the per-slot frame rate. A zero mLastTime means the
	 * first rendered frame has not been reported yet.
	 */
	private int[] mRenderCnt;
	private long[] mCurTime;
	private long[] mLastTime;
	private Thread mThread;
	/**
	 * mStartLock lets the constructor wait for the thread to start, mQuitLock lets release wait
	 * for deInit, and mScreenShotLock carries the screenshot handoff.
	 */
	private final Object mStartLock = new Object();
	private final Object mQuitLock = new Object();
	private final Object mScreenShotLock = new Object();

	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Nonzero only after the rows-and-columns constructor. While nonzero, handleSurfaceChanged
	 * recuts the grid: width is split mRowCnt ways and height mColCnt ways.
	 */
	private int mRowCnt;
	private int mColCnt;
	private int mTotalVideoCnt;
	/**
	 * Per-slot rectangles in surface pixels. drawCanvas may overwrite them with each frame.
	 */
	private VideoPosition[] mDrawPosition;
	/**
	 * Set by drawCanvas and cleared after each draw pass. Only draws with a fresh frame count
	 * toward the frame rate.
	 */
	private boolean[] mFrameArrived;
	/**
	 * Width of the used part of each slot's bitmap, from drawCanvas; handleVsync crops the source
	 * rectangle to it.
	 */
	private int[] picRealWidth;
	private Object[] mLock;
	private Bitmap mBackgroundBitmap = null;
	/**
	 * Held only between lockCanvas and unlockCanvasAndPost in a draw pass; deInit posts it if a
	 * pass left it locked.
	 */
	Canvas mDrawCanvas = null;
	/**
	 * The background is drawn over mBackgroundDst at the start of each draw pass, and only when
	 * both the bitmap and mBackgroundSrc exist.
	 */
	private VideoPosition mBackgroundPosition;
	private Rect mBackgroundSrc;
	private Rect mBackgroundDst;
	/** Set by handleSurfaceCreated, cleared by handleSurfaceDestroyed: new views then get the surface. */
	private boolean mSurfaceCreated;

	/**
	 * Carries the arguments of a link or unlink call to the render thread.
	 */
	private static class StreamInfo {
		public long userGroupId;
		public long streamId;
		public int videoIndex;
	}

	/**
	 * Filled on the render thread and read by the waiting caller. pixelBuffer is a duplicate that
	 * shares bytes with the slot's buffer.
	 */
	private static class ScreenShotInfo {
		public boolean isSuccess;
		public Buffer pixelBuffer;
		public int width;
		public int height;
		public int videoIndex;
		public Bitmap.Config config;
	}

	/**
	 * Carries the target slot and mode of setScaleMode and setScaleModeEx to the render thread.
	 */
	private class ScaleModeInfo {
		public VideoConstant.ScaleMode mode;
		public int videoIndex;

		public ScaleModeInfo(VideoConstant.ScaleMode mode, int videoIndex) {
			this.mode = mode;
			this.videoIndex = videoIndex;
		}
	}

	/**
	 * mFirstFrameSeeFlag makes the first-frame-seen report happen once per slot.
	 * mFirstFrameArrivedTime is stamped when createByteBuffer allocates a buffer, and the report
	 * gives the time elapsed since then.
	 */
	private boolean[] mFirstFrameSeeFlag;
	private long[] mFirstFrameArrivedTime;
	/**
	 * mLastStatisticsTime opens each slot's 6-second lost-frame window. mMissRenderFrameCount
	 * counts frames overwritten before they were drawn. mFrameRendered is set by a draw and
	 * cleared by newRenderFrameArrived.
	 */
	private long[] mLastStatisticsTime;
	private AtomicInteger[] mMissRenderFrameCount;
	private AtomicBoolean[] mFrameRendered;

	/**
	 * Layout comes from params, whose mDrawPosition must hold at least mTotalVideoCnt entries.
	 * mRowCnt stays 0, so surface changes never recut these rectangles. It returns after
	 * initThread, which waits at most 100 ms for the render thread.
	 */
	public YVideoViewMultiVideo(Context ctx, YMultiVideoViewParams params) {
		super(ctx.getApplicationContext());
		mTotalVideoCnt = params.mTotalVideoCnt;
		mDrawPosition = new VideoPosition[mTotalVideoCnt];
		bmpByteBuffer = new ByteBuffer[mTotalVideoCnt];
		drawBmp = new Bitmap[mTotalVideoCnt];
		context = new long[mTotalVideoCnt];
		mStreamId = new long[mTotalVideoCnt];
		mGroupId = new long[mTotalVideoCnt];
		mRenderCnt = new int[mTotalVideoCnt];
		picRealWidth = new int[mTotalVideoCnt];

		mFrameArrived = new boolean[mTotalVideoCnt];
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		mCurTime = new long[mTotalVideoCnt];
		mLastTime = new long[mTotalVideoCnt];
		mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
		mFirstFrameArrivedTime = new long[mTotalVideoCnt];
		mLastStatisticsTime = new long[mTotalVideoCnt];
		mMissRenderFrameCount = new AtomicInteger[mTotalVideoCnt];
		mFrameRendered = new AtomicBoolean[mTotalVideoCnt];
		mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];
		for (int i = 0; i < mTotalVideoCnt; i++) {
			mDrawPosition[i] = new VideoPosition();
			YMultiVideoViewParams.clonePosition(params.mDrawPosition[i],
					mDrawPosition[i]);
			mCurTime[i] = 0;
			mLastTime[i] = 0;
			mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;
			mFirstFrameSeeFlag[i] = false;
			mFirstFrameArrivedTime[i] = 0;
			mLastStatisticsTime[i] = 0;
			mMissRenderFrameCount[i] = new AtomicInteger(0);
			mFrameRendered[i] = new AtomicBoolean(false);
		}
		// With a null background mBackgroundSrc stays null, and draw passes skip the background.
		mBackgroundBitmap = params.background;
		if (mBackgroundBitmap != null)
			mBackgroundSrc = new Rect(0, 0, mBackgroundBitmap.getWidth(),
					mBackgroundBitmap.getHeight());
		mBackgroundPosition = new VideoPosition();
		YMultiVideoViewParams.clonePosition(params.backgroudPosition,
				mBackgroundPosition);
		mBackgroundDst = new Rect(mBackgroundPosition.mX,
				mBackgroundPosition.mY, mBackgroundPosition.mWidth
						+ mBackgroundPosition.mX, mBackgroundPosition.mHeight
						+ mBackgroundPosition.mY);
		// Reports the layout as given, before any surface exists.
		StateMonitor.NotifyMultiVideoOriginPosition(mDrawPosition,
				mBackgroundPosition);
		initThread();
	}

	/**
	 * Slots come from a grid of row_count * col_count cells. For example, 3 and 2 give 6 slots, 3
	 * across and 2 down, which handleSurfaceChanged sizes once the surface is known.
	 */
	public YVideoViewMultiVideo(Context ctx, int row_count, int col_count,
			Bitmap bitmap) {
		super(ctx.getApplicationContext());
		mRowCnt = row_count;
		mColCnt = col_count;
		mTotalVideoCnt = mRowCnt * mColCnt;
		mCurTime = new long[mTotalVideoCnt];
		mLastTime = new long[mTotalVideoCnt];
		mDrawPosition = new VideoPosition[mTotalVideoCnt];
		mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];
		mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
		mFirstFrameArrivedTime = new long[mTotalVideoCnt];
		mLastStatisticsTime = new long[mTotalVideoCnt];
		mMissRenderFrameCount = new AtomicInteger[mTotalVideoCnt];
		mFrameRendered = new AtomicBoolean[mTotalVideoCnt];
		for (int i = 0; i < mTotalVideoCnt; i++) {
			mDrawPosition[i] = new VideoPosition();
			mCurTime[i] = 0;
			mLastTime[i] = 0;
			mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;
			mFirstFrameSeeFlag[i] = false;
			mFirstFrameArrivedTime[i] = 0;
			mMissRenderFrameCount[i] = new AtomicInteger(0);
			mFrameRendered[i] = new AtomicBoolean(false);
		}
		bmpByteBuffer = new ByteBuffer[mTotalVideoCnt];
		drawBmp = new Bitmap[mTotalVideoCnt];
		context = new long[mTotalVideoCnt];
		mStreamId = new long[mTotalVideoCnt];
		mGroupId = new long[mTotalVideoCnt];
		mRenderCnt = new int[mTotalVideoCnt];
		picRealWidth = new int[mTotalVideoCnt];
		mFrameArrived = new boolean[mTotalVideoCnt];
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		// getWidth() and getHeight() are still 0 here, before any layout, so every grid cell
		// starts at 0x0; handleSurfaceChanged cuts the grid again at the surface's size.
		updateVideoPosition();
		mBackgroundBitmap = bitmap;
		if (mBackgroundBitmap != null)
			mBackgroundSrc = new Rect(0, 0, mBackgroundBitmap.getWidth(),
					mBackgroundBitmap.getHeight());
		mBackgroundPosition = new VideoPosition();
		// Empty until handleSurfaceChanged stretches it over the surface.
		mBackgroundDst = new Rect();
		initThread();
	}

	public YVideoViewMultiVideo(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		initThread();
	}

	public YVideoViewMultiVideo(Context context, boolean useCanvas) {
		super(context.getApplicationContext());
		initThread();
	}

	/**
	 * The constructor holds mStartLock from before start() until wait() releases it, and run
	 * notifies under the same lock, so the notify cannot come before the wait. If the thread needs
	 * more than 100 ms, the constructor returns with mReady still false.
	 */
	private void initThread() {
		// 渲染线程创建、启动
		mThread = new Thread(this);
		mThread.setName("YVideoViewMultiVideo");
		// startLock用于等待线程启动并初始化完毕OK
		YMFPlayerUsrBehaviorStat.getInstance().notifyGlManagerState(4, true);
		YMFPlayerUsrBehaviorStat.getInstance().notifyVideoPlayerViewState(4, true);
		synchronized (mStartLock) {
			try {
				mThread.start();
				mStartLock.wait(100);
			} catch (Throwable e) {
				YMFLog.error(this, "[Render  ]",
						"startLock exception:" + e.getMessage());
			}
		}
	}

	/**
	 * Dropped when the render thread is not ready; otherwise handleUpdateMultiVideoViewParams
	 * applies it on that thread.
	 */
	public void updateMultiVideoViewParams(YMultiVideoViewParams params) {
		if (mReady.get()) {
			mHandler.sendMessage(mHandler
					.obtainMessage(MSG_UPDATE_LAYOUT, params));
		}
	}

	/**
	 * A different slot count reallocates every per-slot array through initParams. Stream ids and
	 * bitmaps start again from zero, and every slot gets a new native view. With the same count,
	 * only positions and the background change, and each native view gets its new frame. A null
	 * background keeps the current bitmap and mBackgroundSrc; mBackgroundDst follows the new
	 * background position.
	 */
	public void handleUpdateMultiVideoViewParams(YMultiVideoViewParams params) {
		mRowCnt = 0; // a given layout ends the grid of the rows-and-columns constructor
		if (params != null && params.mTotalVideoCnt != mTotalVideoCnt) {
			initParams(params);
		} else {
			if (params.background != null) {
				mBackgroundBitmap = params.background;
				mBackgroundSrc = new Rect(0, 0, mBackgroundBitmap.getWidth(),
						mBackgroundBitmap.getHeight());
			}
			YMultiVideoViewParams.clonePosition(params.backgroudPosition,
					mBackgroundPosition);
			mBackgroundDst = new Rect(mBackgroundPosition.mX, mBackgroundPosition.mY,
					mBackgroundPosition.mWidth + mBackgroundPosition.mX,
					mBackgroundPosition.mHeight + mBackgroundPosition.mY);
			for (int i = 0; i < mTotalVideoCnt; i++) {
				YMultiVideoViewParams.clonePosition(params.mDrawPosition[i],
						mDrawPosition[i]);
				// ChangeFrame runs only when the library is loaded; the handles are 0 otherwise.
				if (YYVideoLibMgr.instance().isLibraryLoaded())
					ChangeFrame(context[i], mDrawPosition[i].mX, mDrawPosition[i].mY,
							mDrawPosition[i].mWidth, mDrawPosition[i].mHeight);
			}
		}

	}

	/**
	 * The old native views are released while mTotalVideoCnt and context still describe them;
	 * after the arrays are replaced, those handles could no longer be reached. Every per-slot
	 * counter and flag starts again.
	 */
	private void initParams(YMultiVideoViewParams params) {
		boolean loaded = YYVideoLibMgr.instance().isLibraryLoaded();
		for (int i = 0; loaded && i < mTotalVideoCnt && context != null; i++)
			ReleaseView(context[i]);
		mTotalVideoCnt = params.mTotalVideoCnt;
		mDrawPosition = new VideoPosition[mTotalVideoCnt];
		bmpByteBuffer = new ByteBuffer[mTotalVideoCnt];
		drawBmp = new Bitmap[mTotalVideoCnt];
		context = new long[mTotalVideoCnt];
		mStreamId = new long[mTotalVideoCnt];
		mGroupId = new long[mTotalVideoCnt];
		mRenderCnt = new int[mTotalVideoCnt];
		picRealWidth = new int[mTotalVideoCnt];

		mFrameArrived = new boolean[mTotalVideoCnt];
		// The view's current size, which the surface replay below passes on to
		// handleSurfaceChanged.
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		mCurTime = new long[mTotalVideoCnt];
		mLastTime = new long[mTotalVideoCnt];
		mFirstFrameSeeFlag = new boolean[mTotalVideoCnt];
		mFirstFrameArrivedTime = new long[mTotalVideoCnt];
		mLastStatisticsTime = new long[mTotalVideoCnt];
		mMissRenderFrameCount = new AtomicInteger[mTotalVideoCnt];
		mFrameRendered = new AtomicBoolean[mTotalVideoCnt];
		mScaleMode = new VideoConstant.ScaleMode[mTotalVideoCnt];
		for (int i = 0; i < mTotalVideoCnt; i++) {
			mDrawPosition[i] = new VideoPosition();
			YMultiVideoViewParams.clonePosition(params.mDrawPosition[i],
					mDrawPosition[i]);
			mCurTime[i] = 0;
			mLastTime[i] = 0;
			mScaleMode[i] = VideoConstant.ScaleMode.AspectFit;
			mFirstFrameSeeFlag[i] = false;
			mFirstFrameArrivedTime[i] = 0;
			mLastStatisticsTime[i] = 0;
			mMissRenderFrameCount[i] = new AtomicInteger(0);
			mFrameRendered[i] = new AtomicBoolean(false);
		}
		mBackgroundBitmap = params.background;
		if (mBackgroundBitmap != null)
			mBackgroundSrc = new Rect(0, 0, mBackgroundBitmap.getWidth(),
					mBackgroundBitmap.getHeight());
		mBackgroundPosition = new VideoPosition();
		YMultiVideoViewParams.clonePosition(params.backgroudPosition,
				mBackgroundPosition);
		mBackgroundDst = new Rect(mBackgroundPosition.mX,
				mBackgroundPosition.mY, mBackgroundPosition.mWidth
						+ mBackgroundPosition.mX, mBackgroundPosition.mHeight
						+ mBackgroundPosition.mY);
		YMFLog.info(this, "[Render  ]",
				"mBackgroundSrc:" + mBackgroundSrc
						+ "-> mBackgroundDst:" + mBackgroundDst.toString());
		StateMonitor.NotifyMultiVideoOriginPosition(mDrawPosition,
				mBackgroundPosition);
		// New views are made with useCanvas true whatever init used. Without the library the
		// handles stay 0.
		for (int i = 0; loaded && i < mTotalVideoCnt; i++)
			context[i] = CreateView(mDrawPosition[i].mWidth,
					mDrawPosition[i].mHeight, i, true);
		// Without this replay the new native views would have no surface until the next
		// surfaceCreated callback.
		if (mSurfaceCreated) {
			handleSurfaceCreated(getHolder().getSurface());
			handleSurfaceChanged(getHolder().getSurface(), mViewWidth, mViewHeight);
		}
	}

	/**
	 * Runs on the render thread from run, before mReady is set. Without the native library it
	 * zeroes the handles and returns early: no surface callback, notifier or vsync registration,
	 * so nothing ever draws.
	 */
	private void init(Context ctx, boolean useCanvas) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]",
					"LoadLibarary failed, YVideoViewMultiVideo init.");
			for (int i = 0; i < mTotalVideoCnt
					&& context != null; i++)
				context[i] = 0;
			return;
		}
		// The surface callback is registered only here, so surface events reach this view only
		// after the library check passes.
		getHolder().addCallback(this);
		this.setFocusable(true);

		for (int i = 0; i < mTotalVideoCnt
				&& mDrawPosition != null; i++) {
			if( mDrawPosition[i] != null && context != null) {
				context[i] = CreateView(mDrawPosition[i].mWidth,
						mDrawPosition[i].mHeight, i, useCanvas);
			}
		}
		try {
			// One PlayNotify is shared by every slot; if Init throws, playNotify stays assigned
			// but mIsReleased is not reset.
			playNotify = new PlayNotify();
			playNotify.Init();
			mIsReleased = false;
		} catch (Exception e) {
			YMFLog.error(this, "[Render  ]", "failed to init notifier, exception:"
					+ e.toString());
		}
		for (int i = 0; i < mTotalVideoCnt
				&& context != null; i++) {
			YMFLog.info(this, "[Render  ]", "YVideoViewMultiVideo init context:%d",
					context[i]);
		}
		// From here on OnVsyncArrived begins posting draw messages.
		VsyncRelay.getInstance().RegisterVsyncNotifier(this);
	}

	/**
	 * Only posts the frame time, so that all drawing happens on the render thread.
	 */
	@Override
	public void OnVsyncArrived(long frameTimeNanos) {
		if (mReady.get()) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_VSYNC_ARRIVED,
					frameTimeNanos));
		}
	}

	/**
	 * vsyncT and vsyncCnt count vsync messages for a debug line about every 6 s. With vsyncT at 0,
	 * the first message logs at once with a count of 1.
	 */
	long vsyncT = 0;
	long vsyncCnt = 0;

	public void handleOnVsyncArrived(long frameTimeNanos) {
		vsyncCnt++;
		long t1 = System.currentTimeMillis();
		if (t1 - vsyncT > 6000) {
			vsyncT = t1;
			YMFLog.debug(this, "[Render  ]", "YVideoViewMultiVideo vsync count in 6 seconds "
					+ vsyncCnt);
			vsyncCnt = 0;
		}

		// vsyncIndex counts every vsync, and drawing happens only on even counts. A 60 Hz vsync gives
		// 30 canvas draws per second.
		vsyncIndex++;
		// 每隔一帧做一次渲染
		if (vsyncIndex % 2 == 0) {
			// lockCanvas returns null without a usable surface. The background is then skipped,
			// handleVsync logs and returns for each slot, and nothing is unlocked.
			mDrawCanvas = getHolder().lockCanvas();

			// 添加覆盖背景
			if (mDrawCanvas != null && mBackgroundBitmap != null
					&& mBackgroundSrc != null)
				mDrawCanvas.drawBitmap(mBackgroundBitmap, mBackgroundSrc,
						mBackgroundDst, null);

			// Each slot is drawn under this lock, which drawCanvas and linkToVideo also take, so a
			// slot's rectangle and stream id cannot change halfway through its draw.
			for (int i = 0; i < mTotalVideoCnt; i++) {
				synchronized (this) {
					if (mStreamId[i] != -1) {
						this.handleVsync(i, mDrawCanvas);
						// Cleared after the draw, so one delivered frame adds to the frame-rate
						// count only once.
						mFrameArrived[i] = false;
					}
				}
			}
			if (mDrawCanvas != null) {
				getHolder().unlockCanvasAndPost(mDrawCanvas);
				mDrawCanvas = null;
			}
		}
	}

	/**
	 * True when any slot has received a frame through drawCanvas since the last draw pass.
	 */
	boolean checkFrameArrived() {
		for (int i = 0; i < mTotalVideoCnt; i++) {
			if (mFrameArrived[i])
				return true;
		}
		return false;
	}

	/**
	 * Needs mRowCnt and mColCnt above zero. Slots are numbered row by row. Example: a 1080x1920
	 * surface with mRowCnt 2 and mColCnt 3 gives 540x640 cells; slots 0 and 1 sit at y 0 with x 0
	 * and 540, and slot 2 starts at y 640. Integer division leaves leftover pixels at the right
	 * and bottom edges.
	 */
	public void updateVideoPosition() {
		// 按行列均分视图，更新每个视频流的显示位置
		int width_offset = mViewWidth / mRowCnt;
		int height_offset = mViewHeight / mColCnt;
		int x = 0;
		int y = 0;
		int width = width_offset;
		int height = height_offset;
		int videoIndex = 0;
		YMFLog.info(this, "[Render  ]", "updateVideoPosition mViewWidth:"
				+ mViewWidth + " mViewHeight:" + mViewHeight + " x:" + x
				+ " y:" + y + " width:" + width + " height:" + height);
		for (int i = 0; i < mColCnt; i++) {
			for (int j = 0; j < mRowCnt; j++) {
				mDrawPosition[videoIndex].mIndex = videoIndex;
				mDrawPosition[videoIndex].mX = x;
				mDrawPosition[videoIndex].mY = y;
				mDrawPosition[videoIndex].mWidth = width;
				mDrawPosition[videoIndex].mHeight = height;
				YMFLog.info(
						this,
						"[Render  ]",
						"updateVideoPosition videoIndex:" + videoIndex + " x:"
								+ mDrawPosition[videoIndex].mX + " y:"
								+ mDrawPosition[videoIndex].mY + " w:"
								+ mDrawPosition[videoIndex].mWidth + " h:"
								+ mDrawPosition[videoIndex].mHeight);
				videoIndex += 1;
				x += width_offset;
			}
			x = 0;
			y += height_offset;
		}
	}

	long vsyncIndex = 0;

	/**
	 * Runs on the main thread. If the render thread is not ready, the surface is not passed on and
	 * only the stat call takes effect.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		/**
		 * 此方法调用在主線程，將surface通过消息傳遞給渲染線程
		 **/
		YMFLog.info(this, "[Render  ]", "surface created");
		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewOnSurface(4, true);

		if (mReady.get()) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CREATED,
					holder.getSurface()));
		}
	}

	/**
	 * First every native view gets the surface, then every one is marked created. mSurfaceCreated
	 * lets a later initParams replay this for new views.
	 */
	public void handleSurfaceCreated(Surface surface) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(
					this,
					"[Render  ]",
					"LoadLibarary failed, SetSurfaceState, context:%d, state:%d",
					context[0], kSurfaceCreated);
			return;
		}
		mSurfaceCreated = true;
		for (int i = 0; i < mTotalVideoCnt
				&& context != null; i++) {
			ChangeSurface(context[i], surface);
		}
		for (int i = 0; i < mTotalVideoCnt
				&& context != null; i++) {
			SetSurfaceState(context[i], kSurfaceCreated);
			YMFLog.info(this, "[Render  ]", "SetSurfaceState, context:%d, state:%d",
					context[i], kSurfaceCreated);
		}
	}

	/**
	 * 此方法调用在主線程，需要將畫布信息傳遞給渲染線程：
	 * 
	 * width,height:畫圖面積；
	 * 
	 * Surface：將畫布傳遞給底層
	 * 
	 **/
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		YMFLog.info(this, "[Render  ]", "surface changed width:%d height:%d", width,
				height);
		if (mReady.get()) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_CHANGED,
					width, height, holder.getSurface()));
		}
	}

	/**
	 * Stores the size and lays the slots out again, then gives each native view its new rectangle
	 * through ChangeFrame.
	 */
	public void handleSurfaceChanged(Surface surface, int width, int height) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, ChangeFrame");
			return;
		}
		YMFLog.info(this, "[Render  ]", "ChangeFrame, width:%d, height:%d ", width, height);
		mViewWidth = width;
		mViewHeight = height;

		// A single slot whose width and height are both -2 is sized to the whole surface, and the
		// background is stretched to match.
		if (mTotalVideoCnt == 1 && mDrawPosition[0].mHeight == -2
				&& mDrawPosition[0].mWidth == -2) {
			mDrawPosition[0].mX = 0;
			mDrawPosition[0].mY = 0;
			mDrawPosition[0].mWidth = width;
			mDrawPosition[0].mHeight = height;
			mBackgroundDst = new Rect(0, 0, width, height);
		}
		// A view made by rows and columns cuts its grid at the surface's size, under a background
		// stretched over the whole surface.
		if (mRowCnt != 0) {
			updateVideoPosition();
			mBackgroundDst = new Rect(0, 0, width, height);
		}
		// Reports the positions after the layout changes and before the native views are moved.
		StateMonitor.NotifyMultiVideoSurfaceChangePosition(mDrawPosition,
				mBackgroundPosition);

		for (int i = 0; i < mTotalVideoCnt; i++) {
			ChangeFrame(context[i], mDrawPosition[i].mX,
					mDrawPosition[i].mY, mDrawPosition[i].mWidth,
					mDrawPosition[i].mHeight);
		}
	}

	/**
	 * 此方法调用在主線程，需要將畫布信息傳遞給渲染線程：
	 * 
	 * Surface：將畫布傳遞給底層
	 * 
	 **/
	public void surfaceDestroyed(SurfaceHolder holder) {
		YMFLog.info(this, "[Render  ]", "surface destroyed");
		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewOnSurface(4, false);
		if (mReady.get()) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SURFACE_DESTROYED,
					holder.getSurface()));
		}
	}

	/**
	 * Clears mSurfaceCreated so that initParams does not hand a destroyed surface to new views.
	 */
	public void handleSurfaceDestroyed(Surface surface) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", 
					"LoadLibarary failed, SetSurfaceState, state:%d.",kSurfaceDestroyed);
			return;
		}
		mSurfaceCreated = false;
		for (int i = 0; i < mTotalVideoCnt; i++) {
			SetSurfaceState(context[i], kSurfaceDestroyed);
			YMFLog.info(this, "[Render  ]", "SetSurfaceState, context:%d state:%d.",
					context[i], kSurfaceDestroyed);
		}
	}

	/**
	 * 新帧到达时，若上一帧尚未渲染则计为丢帧，每6秒上报一次丢帧率
	 **/
	public void newRenderFrameArrived(int index) {
		if (mLastStatisticsTime[index] == 0) {
			mLastStatisticsTime[index] = System.currentTimeMillis();
		}

		if (!mFrameRendered[index].get()) {
			mMissRenderFrameCount[index].getAndIncrement();
		}

		long T1 = System.currentTimeMillis();
		if (T1 - mLastStatisticsTime[index] >= 6000) {
			StateMonitor.NotifyRenderLostRate(
					mStreamId[index],
					(float) (mMissRenderFrameCount[index].getAndSet(0) * 1000)
							/ (T1 - mLastStatisticsTime[index]));
			mLastStatisticsTime[index] = T1;
		}

		mFrameRendered[index].set(false);
	}

	/**
	 * Only bits of 32 (ARGB_8888) or 16 (RGB_565) are accepted; any other value returns null after
	 * the old bitmap is already recycled. Example: 32 bits at 640x360 gives a 4 * 640 * 360 =
	 * 921600-byte buffer.
	 */
	public ByteBuffer createByteBuffer(int videoIndex, int width, int height,
			int bits) {
		if (drawBmp[videoIndex] != null) {
			drawBmp[videoIndex].recycle();
			drawBmp[videoIndex] = null;
			bmpByteBuffer[videoIndex] = null;
		}

		picWidth = width;
		picHeight = height;
		try {
			if (bits == 32) {
				drawBmp[videoIndex] = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
			} else if (bits == 16) {
				drawBmp[videoIndex] = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
			} else {
				return null;
			}
		} catch (OutOfMemoryError oom) {
			YMFLog.error(this, "[Render  ]", "createBitmap out of memory!");
			return null;
		}

		if (bmpByteBuffer[videoIndex] != null)
			return bmpByteBuffer[videoIndex];

		try {
			bmpByteBuffer[videoIndex] = ByteBuffer.allocateDirect(bits / 8
					* width * height);
		} catch (Throwable e) {
			YMFLog.error(this, "[Render  ]",
					"allocate buffer exception:" + e.getMessage());
		}

		mFirstFrameArrivedTime[videoIndex] = System.currentTimeMillis();
		return bmpByteBuffer[videoIndex];
	}

	@Override
	public Bitmap getVideoScreenshotExt(int videoIndex) {

		Bitmap bmp = null;
		ScreenShotInfo info = new ScreenShotInfo();
		info.isSuccess = false;
		info.videoIndex = videoIndex;
		// 等待渲染线程获取截图OK(500ms超时等待)
		if (mReady.get()) {
			synchronized (mScreenShotLock) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_SCREENSHOT,
						info));
				try {
					mScreenShotLock.wait(500);
				} catch (Throwable t) {
					YMFLog.info(this, "[Render  ]", "screenShotLock wait exception:"
							+ t.getMessage());
				}
			}
		}

		// Width, height and config come from the slot's bitmap, filled on the render thread. The
		// copy is made into a new bitmap of that config.
		if (info.isSuccess) {
			// The new bitmap's pixels come from the duplicate, whose position the render thread
			// rewound to zero.
			bmp = Bitmap.createBitmap(info.width, info.height, info.config);
			if (null != bmp) {
				bmp.copyPixelsFromBuffer(info.pixelBuffer);
			} else {
				YMFLog.error(this, "[Render  ]", "Bitmap.createBitmap failed!");
			}
		} else if (mStreamId[info.videoIndex] == 0) {
			// 创建一个视频尺寸大小的黑屏
			bmp = Bitmap.createBitmap(
					mDrawPosition[info.videoIndex].mWidth,
					mDrawPosition[info.videoIndex].mHeight,
					Bitmap.Config.RGB_565);
			if (null != bmp) {
				bmp.eraseColor(android.graphics.Color.BLACK);
			} else {
				YMFLog.error(this, "[Render  ]",
						"Bitmap.createBitmap failed!");
			}

			YMFLog.info(this, "[Render  ]", "handleGetVideoScreenshotExt black");
		} else {
			YMFLog.error(this, "[Render  ]", "GetScreenShot something wrong "
					+ mStreamId[info.videoIndex]);
		}

		YMFLog.info(this, "[Render  ]", "GetScreenShot isSuccess:" + info.isSuccess
				+ " width:" + info.width + " height:" + info.height);
		return bmp;
	}

	/**
	 * Succeeds only for an in-range, linked slot that has both a bitmap and a buffer. notifyAll
	 * runs even after a failure or exception, so the caller does not wait the full 500 ms.
	 */
	private void handleGetScreenShot(ScreenShotInfo info) {
		try {
			info.isSuccess = false;
			if (info.videoIndex < mTotalVideoCnt && drawBmp != null
					&& bmpByteBuffer != null
					&& mStreamId[info.videoIndex] != 0
					&& drawBmp[info.videoIndex] != null
					&& bmpByteBuffer[info.videoIndex] != null) {
				info.height = drawBmp[info.videoIndex].getHeight();
				info.width = drawBmp[info.videoIndex].getWidth();
				info.config = drawBmp[info.videoIndex].getConfig();
				// duplicate shares the bytes but keeps its own position, so rewinding it leaves
				// the slot buffer's position alone.
				info.pixelBuffer = bmpByteBuffer[info.videoIndex].duplicate();
				info.pixelBuffer.rewind();
				info.isSuccess = true;
			}
		} catch (Throwable t) {
			YMFLog.error(this, "[Render  ]",
					"handleGetScreenShot exception:" + t.getMessage());
		}

		synchronized (mScreenShotLock) {
			mScreenShotLock.notifyAll();
		}
	}

	@Override
	public Bitmap getVideoScreenshot() {
		return getVideoScreenshotExt(0);
	}

	/**
	 * Records where a slot's next frame goes and marks it arrived. The lock keeps this from
	 * interleaving with the draw pass for the same slot.
	 */
	public void drawCanvas(int videoIndex, int x, int y, int width, int height,
			int picRealW) {
		synchronized (this) {
			// 绘制消息OnVsyncArrived中从mFrameArrived数组中取，这里对数组进行置true。
			mFrameArrived[videoIndex] = true;
			picRealWidth[videoIndex] = picRealW;
			mDrawPosition[videoIndex].mX = x;
			mDrawPosition[videoIndex].mY = y;
			mDrawPosition[videoIndex].mWidth = width;
			mDrawPosition[videoIndex].mHeight = height;
		}
	}

	/**
	 * Draws a slot only when it has both a buffer and a live bitmap. The whole buffer is copied
	 * into the bitmap before every draw, so a slot with no new frame shows the buffer's current
	 * content again.
	 */
	public void handleVsync(int videoIndex, Canvas canvas) {
		// 如果没有画布直接返回
		if (null == canvas || videoIndex >= mTotalVideoCnt) {
			YMFLog.error(this, "[Render  ]", "Invalid parameter!");
			return;
		}

		if (bmpByteBuffer[videoIndex] == null)
			return;

		if (drawBmp[videoIndex] == null || drawBmp[videoIndex].isRecycled()) {
			return;
		}

		// Only the leftmost picRealWidth columns of the slot's bitmap are drawn, at its own height.
		Rect srcRect = new Rect(0, 0, picRealWidth[videoIndex], drawBmp[videoIndex].getHeight());
		RectF dstRect = new RectF(mDrawPosition[videoIndex].mX,
				mDrawPosition[videoIndex].mY,
				mDrawPosition[videoIndex].mX
						+ mDrawPosition[videoIndex].mWidth,
				mDrawPosition[videoIndex].mY
						+ mDrawPosition[videoIndex].mHeight);

		// 进行渲染
		try {
			bmpByteBuffer[videoIndex].rewind();
			drawBmp[videoIndex].copyPixelsFromBuffer(bmpByteBuffer[videoIndex]);
			// Throws if playNotify is null; the catch below then logs and the slot is not marked
			// rendered.
			playNotify.DrawNotify();
			if (mFirstFrameSeeFlag[videoIndex] == false) {
				// Reported once per slot, with the milliseconds since createByteBuffer allocated
				// its buffer.
				YYVideoLibMgr.instance().onFirstFrameSeeNotify(
						mGroupId[videoIndex], mStreamId[videoIndex],
						System.currentTimeMillis()
								- mFirstFrameArrivedTime[videoIndex]);
				mFirstFrameSeeFlag[videoIndex] = true;
			}

			// Example: a real width of 360 on a 640-high bitmap is portrait. On a landscape
			// 1920x1080 canvas the shapes differ, so with mAutoOrientation the rectangle is
			// refitted and the canvas is rotated 90 degrees about its centre.
			boolean pictureIsPortrait = (picRealWidth[videoIndex] < drawBmp[videoIndex].getHeight());
			boolean canvasIsPortrait = (canvas.getWidth() < canvas.getHeight());

			if (mAutoOrientation && (pictureIsPortrait != canvasIsPortrait)) {
				this.caculateNewRenderDstRect(dstRect);
				canvas.rotate(90, (dstRect.left + dstRect.right) / 2.0f,
						(dstRect.top + dstRect.bottom) / 2.0f);
			}

			// 渲染
			canvas.drawBitmap(drawBmp[videoIndex], srcRect, dstRect, null);

			// 统计帧率
			if (mFrameArrived[videoIndex]) {
				mRenderCnt[videoIndex]++;
				mCurTime[videoIndex] = TimeUtil.getTickCount();
				// The first fresh draw also reports first-frame-rendered with its tick count and
				// opens the counting window.
				if (mLastTime[videoIndex] == 0) {
					mLastTime[videoIndex] = mCurTime[videoIndex];
					StateMonitor.NotifyFirstFrameRendered(
							mStreamId[videoIndex], mCurTime[videoIndex]);
				}
				if ((mCurTime[videoIndex] - mLastTime[videoIndex]) >= 1000) {
					StateMonitor.instance().NotifyRenderFrameRate(
							mStreamId[videoIndex], mRenderCnt[videoIndex]);
					mLastTime[videoIndex] = mCurTime[videoIndex];
					mRenderCnt[videoIndex] = 0;
				}
			}

			// 用于计算丢帧率
			mFrameRendered[videoIndex].set(true);
		} catch (Throwable e) {
			YMFLog.error(this, "[Render  ]",
					"handleVsynv exception:" + e.getMessage());
		}
	}

	/**
	 * Takes the rectangle's height as the video's width and its width as the video's height, fits
	 * that into the view, then swaps and centres it so that a 90-degree rotation fills the view.
	 * Example: 640x360 in a 1080x1920 view gives ratios of 0.333 each, a 1080x1920 fit, a swapped
	 * 1920x1080, and a rectangle from (-420, 420) to (1500, 1500), which rotates into the whole
	 * view.
	 */
	private void caculateNewRenderDstRect(RectF rec) {

		float videoWidth = rec.bottom - rec.top;
		float videoHeight = rec.right - rec.left;

		float canvasWidth = this.getWidth();
		float canvasHeight = this.getHeight();

		float wRatio = videoWidth / canvasWidth;
		float hRatio = videoHeight / canvasHeight;
		float renderWidth = canvasWidth;
		float renderHeight = canvasHeight;
		if (wRatio >= hRatio) {
			renderWidth = canvasWidth;
			renderHeight = videoHeight / wRatio;
		} else {
			renderWidth = videoWidth / hRatio;
			renderHeight = canvasHeight;
		}

		// swap width and height
		float tmp = renderWidth;
		renderWidth = renderHeight;
		renderHeight = tmp;

		float renderX = (canvasWidth - renderWidth) / 2.0f;
		float renderY = (canvasHeight - renderHeight) / 2.0f;

		rec.left = renderX;
		rec.right = renderX + renderWidth;
		rec.top = renderY;
		rec.bottom = renderY + renderHeight;
	}

	/**
	 * 渲染线程入口：初始化、消息循环，退出后反初始化
	 **/
	public void run() {
		try {

			Looper.prepare();
			mHandler = new RenderHandler(this);

			// Render对象初始化
			this.init(null, true);

			// 更新Ready状态为true
			mReady.set(true);
			YMFLog.info(this, "[Render  ]", "YVideoViewMultiVideo construct done ");

			// 通知主线程初始化完毕
			synchronized (mStartLock) {
				mStartLock.notifyAll();
			}

			Looper.loop(); // 阻塞在此，待退出时执行被执行.

			mReady.set(false);
		} catch (Throwable t) {
			YMFLog.error(this, "[Render  ]", "YVideoViewMultiVideo end looper exception:"
					+ t.getMessage());
		} finally {
			YMFLog.info(this, "[Render  ]", "YVideoViewMultiVideo end ");

			YMFPlayerUsrBehaviorStat.getInstance().notifyGlManagerState(4, false);
			try {
				this.deInit();
			} catch (Throwable t) {
				YMFLog.error(this, "[Render  ]",
						"YVideoViewMultiVideo exception:" + t.getMessage());
			}
			synchronized (mQuitLock) {
				mQuitLock.notifyAll();
			}
		}
	}

	@Override
	public YSpVideoView.ViewType getViewType() {
		// Identifies this as a SurfaceView-based view.
		return ViewType.SFView;
	}

	/**
	 * 调用在主線程，通过消息告知渲染線程修改mode
	 * 
	 **/
	@Override
	public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
		if (mReady.get()) {
			ScaleModeInfo info = new ScaleModeInfo(scaleMode, 0);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, info));
		}
		return true;
	}

	@Override
	public boolean setScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {
		if (mReady.get()) {
			ScaleModeInfo info = new ScaleModeInfo(scaleMode, videoIndex);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SCALEMODE, info));
		}
		return true;
	}

	/**
	 * Stores the mode, then passes its native constant to the slot's view and returns the native
	 * result. A mode outside the three handled ones is stored, but false is returned.
	 */
	public boolean handleSetScaleModeEx(int videoIndex, VideoConstant.ScaleMode scaleMode) {

		mScaleMode[videoIndex] = scaleMode;

		YMFLog.info(this, "[Render  ]", "handleSetScaleModeEx videoIndex:" + videoIndex
				+ " scaleMode:" + scaleMode);
		if (scaleMode == VideoConstant.ScaleMode.AspectFit) {
			return SetScaleMode(context[videoIndex],
					kScaleModeAspectFit);
		} else if (scaleMode == VideoConstant.ScaleMode.ClipToBounds) {
			return SetScaleMode(context[videoIndex],
					kScaleModeClipToBounds);
		} else if (scaleMode == VideoConstant.ScaleMode.FillParent) {
			return SetScaleMode(context[videoIndex],
					kScaleModeFillParent);
		}
		return false;
	}

	@Override
	public VideoConstant.ScaleMode getScaleMode() {
		// Slot 0's mode.
		return mScaleMode[0]; // 描绘模式
	}

	@Override
	public VideoConstant.ScaleMode getScaleModeEx(int videoIndex) {
		return mScaleMode[videoIndex];
	}

	@Override
	public void setPlayListner(PlayNotify.PlayListner pl) {
		if (mReady.get()) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PLAYLISTENER, pl));
		}
	}

	/**
	 * Sets the listener on the single notifier shared by all slots.
	 */
	public void handleSetPlayListner(PlayNotify.PlayListner pl) {
		playNotify.setPlayListner(pl);
	}

	@Override
	public YspVideoViewInfo getVideoViewInfo(long streamID) {
		// No per-stream info is kept, so the result is always null.
		return null;
	}

	@Override
	public void linkToStream(long userGroupId, long streamId) {
		// Links to slot 0.
		linkToStreamExt(userGroupId, streamId, 0);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void setOrientation(YSpVideoView.OrientationType orientationType, int rotateAngle,
			boolean adjustImmediately) {
	}

	@Override
	public void linkToStreamExt(long userGroupId, long streamId, int videoIndex) {
		if (videoIndex >= mTotalVideoCnt) {
			YMFLog.error(this, "[Render  ]", "video Index error:" + videoIndex);
			return;
		}

		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewLinkStream(4, streamId, true);
		YMFLog.info(this, "[Render  ]", " linkToStreamExt streamID:" + streamId
				+ " videoIndex:" + videoIndex);
		StreamInfo si = new StreamInfo();
		si.userGroupId = userGroupId;
		si.streamId = streamId;
		si.videoIndex = videoIndex;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_LINKTOSTREAMEXT, si));
	}

	public void handleLinktoStreamExt(long userGroupId, long streamId,
			int videoIndex) {
		linkToVideo(userGroupId, streamId, videoIndex);
	}

	@Override
	public void unLinkFromStream(long userGroupId, long streamId) {
		// Unlinks slot 0.
		unLinkFromStreamExt(userGroupId, streamId, 0);
	}

	@Override
	public void unLinkFromStreamExt(long userGroupId, long streamId,
			int videoIndex) {
		if (videoIndex >= mTotalVideoCnt) {
			YMFLog.error(this, "[Render  ]", "video Index error:" + videoIndex);
			return;
		}

		YMFPlayerUsrBehaviorStat.getInstance().notifyPlayerViewLinkStream(4, streamId, false);
		YMFLog.info(this, "[Render  ]", "unLinkFromStreamExt streamID:" + streamId
				+ " videoIndex:" + videoIndex);
		StreamInfo si = new StreamInfo();
		si.userGroupId = userGroupId;
		si.streamId = streamId;
		si.videoIndex = videoIndex;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_UNLINKTOSTREAMEXT, si));
	}

	public void handleUnlinkFromStreamExt(long userGroupId, long streamId,
			int videoIndex) {
		unlinkFromVideo(userGroupId, streamId, videoIndex);
	}

	@Override
	public void unLinkFromStream() {

	}

	@Override
	public void onParentSizeChanged(int w, int h) {

	}

	@Override
	public void init() {
		if (this.mThread == null)
			this.initThread();
	}

	@Override
	public void release() {
		this.getHolder().removeCallback(this);

		YMFPlayerUsrBehaviorStat.getInstance().notifyVideoPlayerViewState(4, false);

		// 停止消息循环，渲染线程退出。
		// quitLock：用于等待渲染线程退出并反初始化完毕。
		// 500ms超时等待
		if (mReady.get()) {
			synchronized (mQuitLock) {
				try {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
					mQuitLock.wait(500);
					YMFLog.info(this, "[Render  ]", "YVideoViewMultiVideo Quit");
				} catch (Throwable e) {
					YMFLog.error(this, "[Render  ]", "YVideoViewMultiVideo Quit exception:"
							+ e.getMessage());
				}
			}
		}
	}

	@Override
	public boolean isReleased() {
		return mIsReleased;
	}

	@Override
	public YYRenderFrameBuffer getRenderFrameBuffer() {
		return null;
	}

	/**
	 * Runs on the render thread after the loop ends. It releases the notifier, recycles the
	 * bitmaps, releases every native view and drops the per-slot arrays. The finally block always
	 * unregisters from vsync, posts a canvas left locked and clears mThread.
	 */
	public void deInit() {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]",
					"LoadLibarary failed, YVideoViewMultiVideo deInit");
			for (int i = 0; i < mTotalVideoCnt; i++)
				if (context != null)
					context[i] = 0;
			return;
		}
		for (int i = 0; i < mTotalVideoCnt
				&& context != null; i++) {
			YMFLog.info(this, "[Render  ]", "YVideoViewMultiVideo.release context:%d",
					context[i]);
		}

		try {
			mIsReleased = true;
			if (null != playNotify) {
				playNotify.Release();
				playNotify = null;
			}
		} catch (Exception e) {
			if (null != e) {
				YMFLog.error(this, "[Render  ]", "release playNotify exception:"
						+ e.getMessage());
			}
		}

		try {
			this.getHolder().removeCallback(this);

			for (int i = 0; i < mTotalVideoCnt; i++) {
				if (null != drawBmp && drawBmp[i] != null) {
					drawBmp[i].recycle();
					drawBmp[i] = null;
				}

				if (null != bmpByteBuffer)
					bmpByteBuffer[i] = null;

				if (null != context) {
					ReleaseView(context[i]);
					context[i] = 0;
				}
			}
			// 将相关变量赋值为空，以方便垃圾回收
			drawBmp = null;
			bmpByteBuffer = null;
			context = null;
		} finally {
			VsyncRelay.getInstance().UnRegisterVsyncNotifier(this);
			if (null != mDrawCanvas) {
				this.getHolder().unlockCanvasAndPost(mDrawCanvas);
				mDrawCanvas = null;
			}

			mThread = null;
		}
	}

	/**
	 * Handle of slot 0's native view.
	 */
	public long getViewContext() {
		return context[0];
	}

	/**
	 * Calls the native views directly on the caller's thread for every slot, taking a kScaleMode
	 * constant. mScaleMode is left unchanged.
	 */
	public boolean setScaleMode(int scaleMode) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, setScaleMode:%d",
					scaleMode);
			return false;
		}
		YMFLog.info(this, "[Render  ]", "setScaleMode:%d", scaleMode);
		for (int i = 0; i < mTotalVideoCnt; i++) {
			SetScaleMode(context[i], scaleMode);
		}
		return true;
	}

	/**
	 * Takes a kRotateAngle constant (0 to 3 for 0, 90, 180 and 270 degrees) and applies it to
	 * every slot on the caller's thread.
	 */
	public boolean setRotateAngle(int rotateAngle) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed,setRotateAngle:%d",
					rotateAngle);
			return false;
		}
		YMFLog.info(this, "[Render  ]", "setRotateAngle:%d", rotateAngle);
		for (int i = 0; i < mTotalVideoCnt; i++) {
			SetRotageAngle(context[i], rotateAngle);
		}
		return true;
	}

	/**
	 * Only red, green and blue reach the native views; alpha is dropped. Each channel of 0 to 255
	 * is cast to a byte with the same bits, so 200 arrives as -56.
	 */
	public boolean setClearColor(int color) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, setClearColor:%d",
					color);
			return false;
		}
		YMFLog.error(this, "[Render  ]", "setClearColor:%d", color);
		bgColor = color;
		for (int i = 0; i < mTotalVideoCnt; i++) {
			SetClearColor(context[i], (byte) Color.red(color),
					(byte) Color.green(color), (byte) Color.blue(color));
		}
		return true;
	}

	/**
	 * Runs under the same lock as the draw pass, so a slot's group and stream id change together.
	 * The ids are stored even if the native link fails; the native result is 0 on success.
	 */
	public boolean linkToVideo(long userGroupId, long streamId, int videoIndex) {
		synchronized (this) {
			if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
				YMFLog.error(this, "[Render  ]",
						"LoadLibarary failed, linkToVideo groupId:%d %d, streamId:%d %d, context:%d",
						userGroupId >> 32, userGroupId & 0xFFFFFFFF,
						streamId >> 32, streamId & 0xFFFFFFFF,
						context[videoIndex]);
				return false;
			}
			mGroupId[videoIndex] = userGroupId;
			mStreamId[videoIndex] = streamId;
			int result = LinkToVideoStream(context[videoIndex], userGroupId,
					streamId);
			YMFLog.info(this, "[Render  ]",
					"linkFromVideo groupId:%d %d, streamId:%d %d, res:%d, context:%d",
					userGroupId >> 32, userGroupId & 0xFFFFFFFF,
					streamId >> 32, streamId & 0xFFFFFFFF, result,
					context[videoIndex]);
			// The shared notifier ends its current play and takes the ids of the most recently
			// linked stream, whatever its slot.
			playNotify.EndPlay(false);
			playNotify.setVideoIds(userGroupId, streamId);
			StateMonitor.instance().NotifyAddView(streamId, videoIndex,
					VideoConstant.ViewType.NO_GL_VIDEO_VIEW_MULTIVIDEO,
					"YVideoViewMultiVideo");
			return result == 0;
		}
	}

	/**
	 * The removal is reported before the native unlink. The ids are then set to -1, so that draw
	 * passes skip the slot and screenshots of it return null.
	 */
	public boolean unlinkFromVideo(long userGroupId, long streamId,
			int videoIndex) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]",
					"LoadLibarary failed, unlinkFromVideo groupId:%d %d, streamId:%d %d, context:%d",
					userGroupId >> 32, userGroupId & 0xFFFFFFFF,
					streamId >> 32, streamId & 0xFFFFFFFF,
					context[videoIndex]);
			return false;
		}
		StateMonitor.instance().NotifyRemoveView(streamId);
		int result = UnlinkFromVideoStream(context[videoIndex], userGroupId,
				streamId);
		mGroupId[videoIndex] = -1;
		mStreamId[videoIndex] = -1;
		if (null != playNotify) {
			playNotify.EndPlay(true);
		}
		YMFLog.info(this, "[Render  ]",
				"unlinkFromVideo groupId:%d %d, streamId:%d %d, res:%d context:%d",
				userGroupId >> 32, userGroupId & 0xFFFFFFFF, streamId >> 32,
				streamId & 0xFFFFFFFF, result, context[videoIndex]);
		return result == 0;
	}

	/**
	 * Answers from the native view's own state, not from mStreamId.
	 */
	public boolean isLinkToVideo(long userGroupId, long streamId,
			int videoIndex) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]",
					"LoadLibarary failed,IsLinkToVideoStream");
			return false;
		}
		return IsLinkToVideoStream(context[videoIndex], userGroupId, streamId);
	}

	// jni
	private native void ChangeFrame(long context, int x, int y, int width,
			int height);

	private native boolean SetScaleMode(long context, int mode);

	private native boolean SetClearColor(long context, byte r, byte g, byte b);

	private native boolean SetRotageAngle(long context, int angle);

	private native void ChangeSurface(long context, Object surface);

	/**
	 * Returns the slot's native view handle, stored in context.
	 */
	private native long CreateView(int width, int height, int index, boolean useCanvas);

	private native void ReleaseView(long context);

	private native void SetSurfaceState(long context, int state);

	private native int LinkToVideoStream(long context, long userGroupID,
			long streamID);

	private native int UnlinkFromVideoStream(long context, long userGroupID,
			long streamID);

	private native boolean IsLinkToVideoStream(long context, long userGroupID,
			long streamID);

	public static native int LoadTest();

	/**
	 * Native scale-mode values, passed to SetScaleMode.
	 */
	public static final int kScaleModeFillParent = 0;
	public static final int kScaleModeAspectFit = 1;
	public static final int kScaleModeClipToBounds = 2;

	public static final int kRotateAngle0 = 0;
	public static final int kRotateAngle90 = 1;
	public static final int kRotateAngle180 = 2;
	public static final int kRotateAngle270 = 3;

	/**
	 * Values passed to SetSurfaceState by the surface created and destroyed handlers.
	 */
	private static final int kSurfaceCreated = 0;
	private static final int kSurfaceDestroyed = 1;

	@Override
	public void setVrStream(boolean vrStream) {

	}

	@Override
	public void stopRender() {

	}

	@Override
	public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
		// Stores the callback in mVideoInfoCallback.
		this.mVideoInfoCallback = iVideoInfoCallback;
	}

	private IVideoInfoCallback mVideoInfoCallback = null;
}
