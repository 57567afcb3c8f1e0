/*
 * Shows video in a SurfaceView through a native renderer. Setup creates a native view handle kept
 * in context, and the scale, rotation, clear-colour, stream-link and surface-lifecycle calls all
 * pass it to native methods, each first checking that the library is loaded. A Java draw path also
 * exists: createByteBuffer allocates a bitmap and a matching direct buffer for the caller to fill,
 * and drawCanvas copies that buffer into the bitmap and paints it onto the locked holder canvas,
 * turning it 90 degrees when needed. newRenderFrameArrived and drawCanvas share mFrameRendered to
 * count frames that were announced but never drawn, and report that loss rate every six seconds.
 * release tears down the notifier, surface callback, bitmap and stream link before freeing the
 * native handle and zeroing context.
 */
package com.yy.videoplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.videoplayer.decoder.PlayNotify;
import com.yy.videoplayer.decoder.StateMonitor;
import com.yy.videoplayer.decoder.VideoConstant;
import com.yy.videoplayer.decoder.YYVideoLibMgr;
import com.yy.videoplayer.render.YYRenderFrameBuffer;
import com.yy.videoplayer.utils.TimeUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class YVideoViewExt extends SurfaceView implements SurfaceHolder.Callback, YSpVideoView {
	/**
	 * Native view handle returned by CreateView and passed to every native call; it is 0 when the
	 * library was not loaded or after release.
	 */
	private long context = 0;
	private int bgColor = 0;
	/**
	 * Created and dropped together with bmpByteBuffer by createByteBuffer; on each draw the
	 * buffer's raw pixels are copied into this bitmap.
	 */
	private Bitmap drawBmp = null;
	private ByteBuffer bmpByteBuffer = null;
	protected int picWidth = 0;
	protected int picHeight = 0;
	/**
	 * Visible width from the most recent drawCanvas, which can be narrower than picWidth;
	 * screenshots are cropped to it, and it stays 0 until the first draw.
	 */
	int mPicRealWidth = 0;
	PlayNotify playNotify;
	/**
	 * Kept on the Java side, so getScaleMode returns the requested mode even when the native call
	 * rejected it.
	 */
	VideoConstant.ScaleMode mScaleMode = VideoConstant.ScaleMode.AspectFit;
	boolean mAutoOrientation = false;
	boolean mIsReleased = false; //是否已经调用了release

	/**
	 * A value of -1 in either id means no stream is linked; release reads these to decide whether
	 * to unlink.
	 */
	private long mStreamId = -1;
	private long mGroupId = -1;
	/**
	 * Frame counter and tick stamps that drawCanvas uses to report a per-window render rate.
	 */
	private int mRenderCnt = 0;
	private long mCurTime = 0;
	private long mLastTime = 0;
	
	private IVideoInfoCallback mVideoInfoCallback = null;
	private boolean mFirstFrameSeeFlag = false;
	private long mFirstFrameArrivedTime = 0;
	private long mLastStatisticsTime = 0;
	/**
	 * Frames announced by newRenderFrameArrived but not drawn before the next one arrived; the
	 * counter is reset at each report.
	 */
	private AtomicInteger mMissRenderFrameCount = new AtomicInteger(0);
	private AtomicBoolean mFrameRendered = new AtomicBoolean(false);

	@Override
	public void stopRender() {
	}

	/**
	 * Both the superclass and init receive the application context rather than the context that
	 * was passed in.
	 */
	public YVideoViewExt(Context context) {
		super(context.getApplicationContext());
		init(context.getApplicationContext(), true);
	}

	public YVideoViewExt(Context context, AttributeSet attributeSet) {
		super(context.getApplicationContext(), attributeSet);
		init(context.getApplicationContext(), true);
	}
	
	/**
	 * useCreateCanvas is handed straight to the native CreateView call.
	 */
	public YVideoViewExt(Context context, boolean useCreateCanvas) {
		super(context.getApplicationContext());
		init(context.getApplicationContext(), useCreateCanvas);
	}

	private void init(Context ctx, boolean useCreateCanvas) {
		// Without the native library no callback is registered and no notifier is created, and
		// context stays 0.
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "YYVideoView init" + " context:%d", context);
			context = 0;
			return;
		}
		getHolder().addCallback(this); //添加监听对象
		setFocusable(true);
		// The view has not been laid out yet, so width and height are normally 0 here; the real
		// size reaches the native side later through surfaceChanged and ChangeFrame.
		context = CreateView(getWidth(), getHeight(), useCreateCanvas);
		try {
			// If the notifier throws during Init, the error is logged and mIsReleased keeps its
			// default of false.
			playNotify = new PlayNotify();
			playNotify.Init();
			mIsReleased = false;
		} catch (Exception e) {
			YMFLog.error(this, "[Render  ]", "failed to init notifier, exception:" + e.toString());
		}

		YMFLog.info(this, "[Render  ]", "YYVideoView init" + " context:%d", context);
	}

	@Override
	public ViewType getViewType() {
		return ViewType.SFView;
	}


	/**
	 * Maps the enum to the int codes below; for an unmatched mode it returns false, but the mode
	 * has already been stored.
	 */
	@Override
	public boolean setScaleMode(VideoConstant.ScaleMode scaleMode) {
		mScaleMode = scaleMode;
		if (scaleMode == VideoConstant.ScaleMode.AspectFit) {
			return setScaleMode(kScaleModeAspectFit);
		} else if (scaleMode == VideoConstant.ScaleMode.ClipToBounds) {
			return setScaleMode(kScaleModeClipToBounds);
		} else if (scaleMode == VideoConstant.ScaleMode.FillParent) {
			return setScaleMode(kScaleModeFillParent);
		} else {
			return false;
		}
	}
	
	@Override
	public VideoConstant.ScaleMode getScaleMode() {
		return mScaleMode;
	}

	/**
	 * streamIndex is ignored, so this behaves exactly like setScaleMode.
	 */
	@Override
	public boolean setScaleModeEx(int streamIndex, VideoConstant.ScaleMode scaleMode) {
		mScaleMode = scaleMode;
		if (scaleMode == VideoConstant.ScaleMode.AspectFit) {
			return setScaleMode(kScaleModeAspectFit);
		} else if (scaleMode == VideoConstant.ScaleMode.ClipToBounds) {
			return setScaleMode(kScaleModeClipToBounds);
		} else if (scaleMode == VideoConstant.ScaleMode.FillParent) {
			return setScaleMode(kScaleModeFillParent);
		} else {
			return false;
		}
	}
	@Override
	public VideoConstant.ScaleMode getScaleModeEx(int streamIndex) {
		return mScaleMode;
	}

	@Override
	public void setPlayListner(PlayNotify.PlayListner pl) {
		if (playNotify != null) playNotify.setPlayListner(pl);
	}

	@Override
	public void linkToStream(long userGroupId, long streamId) {
		// The ids are stored before linking, so a later unlink with no arguments, or release, can
		// undo the link even if the native call failed.
		mStreamId = streamId;
		mGroupId = userGroupId;

		linkToVideo(userGroupId, streamId);
	}
	
	@Override
	public void unLinkFromStream(long userGroupId, long streamId) {
		unlinkFromVideo(userGroupId, streamId);
		mStreamId = -1;
		mGroupId = -1;
	}
	@Override
	public void unLinkFromStream() {
		unlinkFromVideo(mGroupId, mStreamId);
		mStreamId = -1;
		mGroupId = -1;
	}
	@Override
	public void unLinkFromStreamExt(long userGroupId, long streamId, int streamIndex) {
		unLinkFromStream(userGroupId, streamId);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void init() {
		// The Context argument is not read by init, so passing null is harmless; the canvas flag
		// is true.
		init(null, true);
	}

	@Override
	public void release() {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "YVideoView release");
			context = 0;
			return;
		}

		YMFLog.info(this, "[Render  ]", "[" + "YYVideoView release" + " context:%d", context);

		try{
		    // The flag is set before the notifier is torn down, so isReleased reports true even if
		    // Release throws.
		    mIsReleased = true;
			if (playNotify != null) {
				playNotify.Release();
				playNotify = null;
			}
		}catch (Exception e) {
			if (e != null) {
				YMFLog.error(this, "[Render  ]", "release playNOtify exception:" + e.getMessage());
			}
		}
		
		getHolder().removeCallback(this);
		
		if (drawBmp != null) {
			drawBmp.recycle();
			drawBmp = null;
			
			bmpByteBuffer = null;
		}

		// Unlinking happens before ReleaseView because it needs the native handle, which is zeroed
		// only afterwards.
		if (this.mStreamId != -1 || this.mGroupId != -1) {
			unLinkFromStream(mGroupId, this.mStreamId);
		}

		ReleaseView(context);
		context = 0;

		if (drawBmp != null) {
			drawBmp.recycle();
			drawBmp = null;
			
			bmpByteBuffer = null;
		}
	}

	@Override
	public void setOrientation(OrientationType orientationType, int rotateAngle, boolean adjustImmediately) {
	}

	@Override
	public void onParentSizeChanged(int parentWidth, int parentHeight) {

	}

	@Override
	public boolean isReleased() {
		return mIsReleased;
	}
	
	@Override
	public YYRenderFrameBuffer getRenderFrameBuffer() {
		return null;
	}
	
	@Override
	public void setVrStream(boolean vrStream) {
	}


	/**
	 * Int codes that SetScaleMode passes to the native renderer.
	 */
	public static final int kScaleModeFillParent = 0;
	public static final int kScaleModeAspectFit = 1;
	public static final int kScaleModeClipToBounds = 2;

	/**
	 * Rotation codes are indices, not degrees: 1 means 90 and 3 means 270.
	 */
	public static final int kRotateAngle0 = 0;
	public static final int kRotateAngle90 = 1;
	public static final int kRotateAngle180 = 2;
	public static final int kRotateAngle270 = 3;

	public long getViewContext() {
		return context;
	}

	public boolean setScaleMode(int mode) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "setScaleMode" + ", mode:%d", mode);
			return false;
		}
		YMFLog.info(this, "[Render  ]", "setScaleMode" + ", mode:%d", mode);
		return SetScaleMode(context, mode);
	}

	public boolean setRotateAngle(int angle) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, setRotateAngle, rotateAngle:%d", angle);
			return false;
		}
		YMFLog.info(this, "[Render  ]", "setRotateAngle, rotateAngle:%d", angle);
		return SetRotageAngle(context, angle);
	}

	public boolean setClearColor(int color) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed," + "setClearColor" + ", color:%d", color);
			return false;
		}
		YMFLog.error(this, "[Render  ]", "YYVideoView " + "setClearColor" + ", color:%d", color);
		this.bgColor = color;
		// Alpha is dropped and each channel is cast to a signed byte, so the native side receives
		// the bit pattern: 0xFF336699 sends red 51, green 102, and blue 0x99 as byte -103.
		return SetClearColor(context, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
	}

	public boolean linkToVideo(long userGroupId, long streamId) {
		// Linking runs while holding this object's monitor.
		synchronized (this) {
			if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
				// Each 64-bit id is logged as high and low 32-bit halves, so 0x0000000500000007
				// appears as "5 7".
				YMFLog.error(this, "[Render  ]", "LoadLibarary failed," + "linkToVideo" + " groupId:%d %d" + ", streamId:%d %d"
						+ ", context:%d", (userGroupId >> 32), (userGroupId & 0xffffffffL), (streamId >> 32),
						(streamId & 0xffffffffL), context);
				return false;
			}
			int res = LinkToVideoStream(context, userGroupId, streamId);
			YMFLog.info(this, "[Render  ]", "linkFromVideo" + " groupId:%d %d" + ", streamId:%d %d"
					+ ", res:%d" + ", context:%d", (userGroupId >> 32), (userGroupId & 0xffffffffL), (streamId >> 32),
					(streamId & 0xffffffffL), res, context);

			// The notifier and the state monitor are updated whether or not the native link
			// succeeded; only the return value reflects res.
			playNotify.EndPlay(false);
			playNotify.setVideoIds(userGroupId, streamId);
			StateMonitor.instance().NotifyAddView(streamId, 0, VideoConstant.ViewType.NO_GL_VIDEO_VIEW, "YVideoViewExt");

			return (res == 0);
		}
	}

	public boolean unlinkFromVideo(long userGroupId, long streamId) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "unlinkFromVideo" + " groupId:%d %d"
					+ ", streamId:%d %d" + ", context:%d", (userGroupId >> 32), (userGroupId & 0xffffffffL),
					(streamId >> 32), (streamId & 0xffffffffL), context);
			return false;
		}
		// The monitor drops the view before the native unlink, and the notifier is told play ended
		// with true here, whereas linking passes false.
		StateMonitor.instance().NotifyRemoveView(streamId);
		int res = UnlinkFromVideoStream(context, userGroupId, streamId);
		if (playNotify != null){
			playNotify.EndPlay(true);
		}
		
		YMFLog.info(this, "[Render  ]", "unlinkFromVideo" + " groupId:%d %d" + ", streamId:%d %d"
				+ ", res:%d" + " context:%d", (userGroupId >> 32), (userGroupId & 0xffffffffL),
				(streamId >> 32), (streamId & 0xffffffffL), res, context);
		return (res == 0);
	}

	public boolean isLinkToVideo(long userGroupId, long streamId) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "IsLinkToVideoStream");
			return false;
		}
		return IsLinkToVideoStream(context, userGroupId, streamId);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "SetSurfaceState" + ", context:%d" + ", state:%d",
					context, kSurfaceCreated);
			return;
		}
		// The surface is attached before the state changes, so the native side already holds it
		// when it learns the surface exists.
		ChangeSurface(context, holder.getSurface());
		YMFLog.info(this, "[Render  ]", "SetSurfaceState" + ", context:%d" + ", state:%d", context, kSurfaceCreated);
		SetSurfaceState(context, kSurfaceCreated);
	}

	/**
	 * State codes passed to SetSurfaceState.
	 */
	private static final int kSurfaceCreated = 0;
	private static final int kSurfaceDestroyed = 1;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "ChangeFrame");
			return;
		}
		YMFLog.info(this, "[Render  ]", "ChangeFrame" + ", width:%d" + ", height:%d" + ", context:%d", width, height,
				context);
		// The render frame always starts at 0,0 and spans the full surface size.
		ChangeFrame(context, 0, 0, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (!YYVideoLibMgr.instance().isLibraryLoaded()) {
			YMFLog.error(this, "[Render  ]", "LoadLibarary failed, " + "SetSurfaceState" + ", context:%d"
					+ " state:%d.", context, kSurfaceDestroyed);
			return;
		}
		YMFLog.info(this, "[Render  ]", "YYVideoView." + "SetSurfaceState" + ", context:%d" + " state:%d.", context,
				kSurfaceDestroyed);
		// Only the state is changed; no new surface is passed on destruction.
		SetSurfaceState(context, kSurfaceDestroyed);
	}

	/**
	 * Returns the handle stored in context; every other instance native method takes that handle
	 * as its first argument.
	 */
	private native long CreateView(int width, int height, boolean useCreateCanvas);

	private native void ReleaseView(long context);

	private native void ChangeSurface(long context, Object surface);

	private native void SetSurfaceState(long context, int state);

	private native void ChangeFrame(long context, int x, int y, int width, int height);

	private native boolean SetScaleMode(long context, int mode);

	private native boolean SetRotageAngle(long context, int angle);

	private native boolean SetClearColor(long context, byte red, byte green, byte blue);

	private native boolean IsLinkToVideoStream(long context, long groupId, long streamId);

	private native int LinkToVideoStream(long context, long groupId, long streamId);

	private native int UnlinkFromVideoStream(long context, long groupId, long streamId);
	
	public static native int LoadTest();
	
	/**
	 * A frame counts as missed when mFrameRendered is still false, meaning drawCanvas did not
	 * finish the previous frame; the first call also counts, because the flag starts false.
	 * streamIndex is ignored.
	 */
	public void newRenderFrameArrived(int streamIndex) {
		if (mLastStatisticsTime == 0L) {
			mLastStatisticsTime = System.currentTimeMillis();
		}

		if (!mFrameRendered.get()) {
			mMissRenderFrameCount.getAndIncrement();
		}

		long T1 = System.currentTimeMillis();
		if (T1 - mLastStatisticsTime >= 6000L) {
			// Misses are scaled to a per-second rate: 30 misses over a 6000 ms window give
			// 1000*30/6000 = 5.
			StateMonitor.NotifyRenderLostRate(mStreamId, ((float) (1000 * mMissRenderFrameCount.getAndSet(0))) / (T1 - mLastStatisticsTime));
			mLastStatisticsTime = T1;
		}

		mFrameRendered.set(false);
	}

	/**
	 * Any previous bitmap is recycled first, so earlier buffers are invalid after this call. 32
	 * bits gives ARGB_8888 and 16 gives RGB_565; any other depth returns null after the old bitmap
	 * has already been dropped.
	 */
	public ByteBuffer createByteBuffer(int streamIndex, int width, int height, int bitcount) {
		if (drawBmp != null) {
			drawBmp.recycle();
			drawBmp = null;
			bmpByteBuffer = null;
		}

		picWidth = width;
		picHeight = height;

		try {
			if (bitcount == 32) {
				drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} else if (bitcount == 16) {
				drawBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} else {
				return null;
			}
		} catch (OutOfMemoryError oom) {
			YMFLog.error(this, "[Render  ]", "createBitmap out of memory!");
			return null;
		}

		if (bmpByteBuffer != null)
			return bmpByteBuffer;

		try {
			// The size matches the bitmap exactly: 1280x720 at 32 bits is 4*1280*720 = 3,686,400
			// bytes. If allocation fails, the error is logged and null is returned.
			bmpByteBuffer = ByteBuffer.allocateDirect((bitcount / 8) * width * height);
		} catch (Throwable e) {
			YMFLog.error(this, "[Render  ]", "allocate buffer exception:" + e.getMessage());
		}

		// Start time for the first-frame-seen delay that drawCanvas reports.
		mFirstFrameArrivedTime = System.currentTimeMillis();

		return bmpByteBuffer;
	}

	@Override
	public Bitmap getVideoScreenshotExt(int videoIndex) {
		return getVideoScreenshot();
	}

	@Override
	public Bitmap getVideoScreenshot() {
		// Crops to the visible width so that padding columns are excluded, and returns null before
		// the first draw because mPicRealWidth is still 0.
		if (drawBmp != null && !drawBmp.isRecycled() && mPicRealWidth != 0) {
			//只截取实际画面宽度
			return Bitmap.createBitmap(drawBmp, 0, 0, mPicRealWidth, picHeight);
		}

		return null;
	}

	public void drawCanvas(int streamIndex, int left, int top, int right, int bottom, int picRealWidth) {
		if (bmpByteBuffer == null) {
			YMFLog.error(this, "[Render  ]", "Invalid draw canvas request, byte buffer is not found!");
			return;
		}
		if (drawBmp != null && !drawBmp.isRecycled()) {
			mPicRealWidth = picRealWidth;
			// The source rect covers only picRealWidth columns, so any padding to the right of
			// them in the bitmap is never drawn.
			Rect rec = new Rect(0, 0, picRealWidth, picHeight);
			RectF dstRect = new RectF(left, top, right, bottom);
			try {
				// copyPixelsFromBuffer reads from the current position and advances it, so without
				// this rewind the next frame would read past the end.
				bmpByteBuffer.rewind();
				drawBmp.copyPixelsFromBuffer(bmpByteBuffer);

				playNotify.DrawNotify();

				// Fires once, after the pixel copy and before the canvas lock, so it is reported
				// even if locking then fails; the delay is now minus mFirstFrameArrivedTime.
				if (!mFirstFrameSeeFlag) {
					YYVideoLibMgr.instance().onFirstFrameSeeNotify(mGroupId, mStreamId, System.currentTimeMillis() - mFirstFrameArrivedTime);
					mFirstFrameSeeFlag = true;
				}

				Canvas canvas = getHolder().lockCanvas();
				if (canvas != null) {
					// With PorterDuff CLEAR, the canvas is wiped to transparent.
					canvas.drawColor(bgColor, PorterDuff.Mode.CLEAR);
					// Rotates when the picture's portrait or landscape shape differs from the
					// canvas's: a 720x1280 picture on a 1920x1080 canvas is turned.
					if (mAutoOrientation
							&& ((picRealWidth < picHeight) != (canvas.getWidth() < canvas.getHeight()))) {
						caculateNewRenderDstRect(dstRect);
						// The rotation is about the centre of the recomputed rect, so the rect's
						// swapped extents become upright once it is turned.
						canvas.rotate(90, (dstRect.left + dstRect.right) / 2f,
								(dstRect.top + dstRect.bottom) / 2f);
					}
					canvas.drawBitmap(drawBmp, rec, dstRect, null);
					getHolder().unlockCanvasAndPost(canvas);
					canvas = null;
					
					mRenderCnt ++;
					mCurTime = TimeUtil.getTickCount();
					// The first drawn frame only starts the window and raises the
					// first-frame-rendered notice; the rate is sent once 1000 ticks have passed,
					// then the count resets.
					if (mLastTime == 0) {
						mLastTime = mCurTime;
						StateMonitor.NotifyFirstFrameRendered(mStreamId, mCurTime);

					}
					if (mCurTime - mLastTime >= 1000) {
						StateMonitor.instance().NotifyRenderFrameRate(mStreamId, mRenderCnt);
						mLastTime = mCurTime;
						mRenderCnt = 0;
					}
					
					// Tells the next newRenderFrameArrived that this frame was drawn; a frame that
					// throws or fails to lock leaves the flag false and counts as missed.
					mFrameRendered.set(true);
				} else {
					YMFLog.error(this, "[Render  ]", "Lock canvas failed!");
				}
			} catch (Throwable e) {
				YMFLog.error(this, "[Render  ]", "drawCanvas exception:"+e.getMessage());
			}
		} else {
			YMFLog.error(this, "[Render  ]", "Invalid draw canvas request, draw bitmap is not found!");
		}
	}

	/**
	 按旋转90度后的宽高在视图中居中适配，结果为旋转前的目标矩形
	 */
	private void caculateNewRenderDstRect(RectF rec) {
		// Height and width are swapped because the picture will be turned 90 degrees, so the
		// rect's height becomes its on-screen width.
		float width =  rec.bottom - rec.top;
		float height = rec.right - rec.left;
		float viewWidth =  getWidth();
		float viewHeight = getHeight();
		// Scaling follows the larger ratio so that the turned picture fits inside the view; the
		// original rect's position is not used.
		float sw = width / viewWidth;
		float sh = height / viewHeight;
		
		float renderWidth = viewWidth;
		float renderHeight = viewHeight;
		
		if (sw >= sh) {
			//按照宽度适应
			renderWidth = viewWidth;
			renderHeight = height / sw;
		} else {
			//按照高度适应
			renderWidth = width / sh;
			renderHeight = viewHeight;
		}
		
		// The swap converts the fitted size back to pre-rotation axes. Example: a 1280x720 rect in
		// a 1080x2340 view gives sw 0.667 and sh 0.547, so the fit is 1080x1920, swapped to
		// 1920x1080; the rect becomes (-420,630)-(1500,1710), centred on the view at 540,1170.
		float tmp = renderWidth;
		renderWidth = renderHeight;
		renderHeight = tmp;
		
		float renderX = (viewWidth - renderWidth) / 2f;
		float renderY = (viewHeight - renderHeight) / 2f;
		rec.left = renderX;
		rec.right = renderX + renderWidth;
		rec.top = renderY;
		rec.bottom = renderY + renderHeight;
	}
	
	
	@Override
	public void setVideoInfoCallback(IVideoInfoCallback iVideoInfoCallback) {
		mVideoInfoCallback = iVideoInfoCallback;
	}
	@Override
	public void linkToStreamExt(long userGroupId, long streamId, int streamIndex) {
	
	}
	@Override
	public YspVideoViewInfo getVideoViewInfo(long streamid) {
		return null;
	}
}
