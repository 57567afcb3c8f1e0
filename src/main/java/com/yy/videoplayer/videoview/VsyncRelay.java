/*
 * Runs one dedicated Looper thread that listens to Choreographer frame callbacks and passes each
 * frame time to every registered notifier. A lazily created shared instance starts that thread.
 * Register, unregister and quit requests from any thread are posted as messages to the relay's
 * Handler, so the notifier list and the catching flag are touched only on the relay thread. Frame
 * callbacks are requested while at least one notifier is registered and stop when the list empties
 * or the loop ends.
 */
package com.yy.videoplayer.videoview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;

import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 在独立线程中使用Choreographer监听Vsync，并转发给已注册的监听者。
 */
public class VsyncRelay implements Runnable, Choreographer.FrameCallback
{
   
    public static final String TAG = "VsyncRelay";

    /**
     * Vsync监听
     * 
     */
    public interface VsyncNotifier
    {
        /**
         * 此接口运行在VsyncRelay线程中，不能阻塞其他线程的运行。
         */
        void OnVsyncArrived(long aFrameTimeNanos);
    }

    private static VsyncRelay sVsyncRelay;

    /**
     * Synchronized so that only one relay and one thread are created. The first caller blocks
     * inside Start for up to 500 ms.
     */
    public static synchronized VsyncRelay getInstance()
    {
        if (sVsyncRelay == null) {
            sVsyncRelay = new VsyncRelay();
            sVsyncRelay.Start();
        }
        return sVsyncRelay;
    }

    /**
     * Clears the shared instance so a later getInstance starts a new relay thread. It holds the
     * same lock as getInstance, so no caller is handed the relay that is quitting.
     */
    public static synchronized void Exit() {
        if (sVsyncRelay != null) {
            sVsyncRelay.Quit();
        }
        sVsyncRelay = null;
    }

    public void Start()
    {
        YMFLog.info(this, "[Decoder ]", "VsyncRelay Start");

        mThread = new Thread(this);
        mThread.setName("YY_yylivesdk_VsyncRelay_Thread");
        //wait until the thread maybe ready.
        synchronized (mStartLock){
            try{
                mThread.start();
                // The thread is started while mStartLock is held, and run can only notify after
                // wait releases the lock, so the signal cannot be missed. If the thread is not
                // ready within 500 ms, Start returns anyway and mReady stays false.
                mStartLock.wait(500);
            }
            catch (Throwable e){
                YMFLog.error(this, "[Decoder ]", "startLock exception:"+e.getMessage());
            }
        }
    }

    /**
     * 注册Vsync监听
     * 
     */
    public void RegisterVsyncNotifier(VsyncNotifier aVsyncNotifier)
    {
        // Before run sets mReady, mVsyncHandler does not exist yet, so the request is logged and
        // dropped rather than queued.
        if (mReady.get())
        {
            YMFLog.info(this, "[Decoder ]", "RegisterVsyncNotifier...");
            mVsyncHandler.sendMessage(mVsyncHandler.obtainMessage(MSG_REGISTER_CALLBACK, aVsyncNotifier));
        }
        else
        {
            YMFLog.info(this, "[Decoder ]", "RegisterVsyncNotifier not ready");            
        }
    }

    /**
     * 注销Vsync监听
     * 
     */
    public void UnRegisterVsyncNotifier(VsyncNotifier aVsyncNotifier)
    {
        if (mReady.get())
        {
            YMFLog.info(this, "[Decoder ]", "UnRegisterVsyncNotifier...");
            mVsyncHandler.sendMessage(mVsyncHandler.obtainMessage(MSG_UNREGISTER_CALLBACK, aVsyncNotifier));
        }
        else
        {
            YMFLog.info(this, "[Decoder ]", "UnRegisterVsyncNotifier not ready");
        }
    }

    public void Quit()
    {
        // A relay that never became ready skips the quit handshake. MSG_QUIT is sent while
        // mQuitLock is held, and run's finally block must take that lock to notify, so the wake-up
        // cannot come before the wait. The wait is capped at 500 ms.
        if (mReady.get())
        {
            synchronized (mQuitLock){
                try{
                    mVsyncHandler.sendMessage(mVsyncHandler.obtainMessage(MSG_QUIT));
                    mQuitLock.wait(500);
                    YMFLog.info(this, "[Decoder ]", "VsyncRelay Quit");
                }
                catch (Throwable e){
                    YMFLog.error(this, "[Decoder ]", "VsyncRelay Quit exception:"+e.getMessage());
                }
            }
            mThread = null;
        }
    }

    static int sInstances = 0;
    @Override
    public void run()
    {
        // This counter is only used for the log lines at thread start and end.
        sInstances++;
        YMFLog.info(this, "[Decoder ]", "VsyncRelayThread START, instances:"+sInstances);

        try
        {
            // The Looper must exist before the Handler is created, and Choreographer.getInstance
            // needs a Looper on the calling thread. This binds both to this thread, so doFrame
            // runs here too.
            Looper.prepare();

            mVsyncHandler = new VsyncHandler(this);
            mChoreographer = Choreographer.getInstance();
            mVsyncNotifierList = new LinkedList<VsyncRelay.VsyncNotifier>();

            // mReady is set before Start's caller is woken, so calls made after Start returns are
            // accepted.
            mReady.set(true);
            synchronized (mStartLock){
                mStartLock.notifyAll();
            }
            Looper.loop();

            // Looper.loop returns after MSG_QUIT. Callbacks are then removed and the list is
            // dropped; doFrame checks for a null list.
            mReady.set(false);

            stopCatchVsync();
            mVsyncNotifierList.clear();
            mVsyncNotifierList = null;
        }
        catch (Throwable t)
        {
            YMFLog.error(this, "[Decoder ]", "VsyncRelayThread exception:"+t.getMessage());
            t.printStackTrace();
        }
        finally{
            // Quit's waiter is woken on a normal end and after an exception alike.
            synchronized (mQuitLock){
                mQuitLock.notifyAll();
            }
        }

        YMFLog.info(this, "[Decoder ]", "VsyncRelayThread end");
        sInstances--;
    }

    private static final int MSG_QUIT = 0;

    private static final int MSG_REGISTER_CALLBACK = 1;

    private static final int MSG_UNREGISTER_CALLBACK = 2;

    /**
     * The handler holds the relay only through a WeakReference. MSG_QUIT is handled before that
     * reference is read, so the loop can still be stopped after the relay is gone.
     */
    private static class VsyncHandler extends Handler
    {
        private WeakReference<VsyncRelay> mWeakRelay;

        public VsyncHandler(VsyncRelay aVsyncRelay)
        {
            this.mWeakRelay = new WeakReference<VsyncRelay>(aVsyncRelay);
        }

        @Override
        public void handleMessage(Message aMsg)
        {
            int what = aMsg.what;

            if (MSG_QUIT == what)
            {
                Looper looper = Looper.myLooper();
                if (null != looper)
                {
                    looper.quit();
                    // Clearing the queue drops any register or unregister requests that were still
                    // pending behind the quit.
                    removeCallbacksAndMessages(null);
                }

                return;
            }

            VsyncRelay vsyncRelay = mWeakRelay.get();

            if (vsyncRelay == null)
            {
                YMFLog.warn(this, "[Decoder ]", "handleMessage: vsyncRelay is null");
                return;
            }
            
            switch (what)
            {
            case MSG_REGISTER_CALLBACK:
                vsyncRelay.handleRegisterVsyncNotifier((VsyncNotifier) aMsg.obj);
                break;

            case MSG_UNREGISTER_CALLBACK:
                vsyncRelay.handleUnRegisterVsyncNotifier((VsyncNotifier) aMsg.obj);
                break;

            default:
                break;
            }
        }
    }

    private List<VsyncNotifier> mVsyncNotifierList;

    private VsyncHandler mVsyncHandler;

    private AtomicBoolean mReady = new AtomicBoolean(false);

    private final Object mStartLock = new Object();

    private final Object mQuitLock = new Object();

    private Choreographer mChoreographer;

    /**
     * Read and written only on the relay thread, from message handling and doFrame, so it needs no
     * lock.
     */
    private boolean mIsCatchingVsync = false;

    private Thread mThread;

    private void handleRegisterVsyncNotifier(VsyncNotifier aVsyncNotifier)
    {
        // Removing first keeps a notifier registered twice in the list once, moved to the end of
        // the notification order.
        mVsyncNotifierList.remove(aVsyncNotifier);
        mVsyncNotifierList.add(aVsyncNotifier);

        // 开始监听Vsync
        startCatchVsync();
    }

    /**
     * 注销Vsync监听
     * 
     */
    private void handleUnRegisterVsyncNotifier(VsyncNotifier aVsyncNotifier)
    {
        // Removing a notifier that is not in the list changes nothing, but the empty check still
        // runs.
        mVsyncNotifierList.remove(aVsyncNotifier);

        if (mVsyncNotifierList.isEmpty())
        {
            // 没有界面注册Vsync监听，停止监听Vsync
            stopCatchVsync();
        }
    }

    /**
     * 开始监听Vsync
     * 
     */
    private void startCatchVsync()
    {
        // The flag keeps at most one frame callback posted. Otherwise each registration would add
        // another callback chain.
        if (!mIsCatchingVsync)
        {
            mIsCatchingVsync = true;
            mChoreographer.postFrameCallback(this);
        }
    }

    private void stopCatchVsync()
    {
        if (mIsCatchingVsync)
        {
            mIsCatchingVsync = false;
            mChoreographer.removeFrameCallback(this);
        }
    }

    /**
     * 每个Vsync通知所有监听者，并在监听期间重新注册下一帧回调
     */
    @Override
    public void doFrame(long aFrameTimeNanos)
    {
        if (mVsyncNotifierList != null)
        {
            for (VsyncNotifier vsyncNotifier : mVsyncNotifierList)
            {
                // Each notifier runs inside its own try block. An exception is logged and the
                // remaining notifiers still receive this frame.
                try{
                    vsyncNotifier.OnVsyncArrived(aFrameTimeNanos);
                }
                catch (Throwable t){
                    YMFLog.error(this, "[Decoder ]", "OnVsyncArrived exception:"+t.getMessage());
                }
            }
        }

        // Choreographer frame callbacks fire once per post, so reposting keeps one callback per
        // frame. Once stopCatchVsync clears the flag, the chain ends after this frame.
        if (mIsCatchingVsync)
        {
            mChoreographer.postFrameCallback(this);
        }
    }
}
