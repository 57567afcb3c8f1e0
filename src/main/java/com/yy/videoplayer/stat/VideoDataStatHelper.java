/*
 * Static statistics helpers for the player: per-stream frame-arrival fluency, average and peak
 * render and decode times, and string formatting for report fields. addPtsToList records
 * wall-clock gaps between calls in a per-stream list, and getFluency reduces that list to a
 * spread-over-mean score. The three timing groups share one pattern: put adds a sample and raises
 * the peak, the average getter returns the mean and clears the samples, and the max getter returns
 * the peak and resets it. Each group locks on its own list.
 */
package com.yy.videoplayer.stat;

import android.os.Build;

import com.yy.videoplayer.utils.YMFLog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class VideoDataStatHelper {
   private static final String TAG = "VideoHiidoStatUtil";
    // --------------fluency-------start---------
    private static ConcurrentHashMap<Long, Object> mFluency = new ConcurrentHashMap<Long, Object>();
    /**
     * Time of the previous addPtsToList call and start of the current sample window; both are
     * shared by all streams.
     */
    private static long mTempPtsTime;
    private static long mTempPtsStatTime;
    private static final int DIS_TIME = 3000;

    /**
     * Returns the standard deviation of the gaps divided by their mean, times 100, clamped to
     * 0..1000, or -1 with fewer than two gaps. For example, gaps 20 and 60 give mean 40, variance
     * 400, deviation 20, ratio 0.5, so 50, while steady gaps give 0. The gaps are copied under the
     * lock and the math runs outside it.
     */
    public static int getFluency(long streamId)
    {
        double[] arr = null;
        synchronized (mFluency)
        {
            // Creates and stores an empty list for a stream that has none yet.
            ArrayList<Long> ptsList = createPtsList(streamId);
            if(ptsList == null || ptsList.size() <=1){
                return  -1;
            }
            arr = new double[ptsList.size()];
            for(int i = 0; i < ptsList.size(); i++){
                long pts = ptsList.get(i);
                arr[i] = pts;
            }
        }

        double fluency = -1;
        if (arr == null) {
            return (int)fluency;
        }
        int len = arr.length;
        double sum = 0;// 总和
        for (int i = 0; i < len; i++) {
            sum += arr[i];
        }
        // All-zero gaps return 0 here instead of dividing by a zero mean.
        if (sum == 0) {
            return 0;
        }
        double dAve = sum / len;//均值
        double dVar = 0;
        for (int i = 0; i < len; i++) {//求方差
            dVar += (arr[i] - dAve) * (arr[i] - dAve);
        }
        double deviation = Math.sqrt(dVar / len);
        fluency = deviation / dAve;
        int fluencyInt = (int)(fluency * 100);
        if (fluencyInt < 0) {
            fluencyInt = 0;
        } else if (fluencyInt > 1000) {
            fluencyInt = 1000;
        }

        return fluencyInt;
    }

    /**
     * The pts argument is replaced by the current time, so each list holds gaps between calls. The
     * first call after a reset only records the time. Once the window start is 3000 ms or more in
     * the past, that gap is not added: the list is cleared and a new window starts. With the start
     * at 0, this happens on the first gap.
     */
    public  static void addPtsToList(long streamId, long pts)
    {
        synchronized (mFluency)
        {
            pts = System.currentTimeMillis();
            ArrayList<Long> ptsList = createPtsList(streamId);
            long diff = pts - mTempPtsTime;
            if (mTempPtsTime != 0) {

                if (System.currentTimeMillis() - mTempPtsStatTime < DIS_TIME) {
                    ptsList.add(diff);
                } else {
                    ptsList.clear();
                    mTempPtsStatTime = System.currentTimeMillis();
                }
            }
            mTempPtsTime = pts;
        }
    }

    /**
     * Callers must hold the mFluency lock, since this get-then-put is not atomic on its own.
     */
    private static ArrayList<Long> createPtsList(long streamId)
    {
        ArrayList<Long> ptsList = (ArrayList<Long>)mFluency.get(streamId);

        if(ptsList == null)
        {
            ptsList = new ArrayList<Long>();

            mFluency.put(streamId, ptsList);
        }
        return  ptsList;
    }

    private static long mMaxRenderTime = 0;
    private static ArrayList<Long> mRenderTime = new ArrayList<Long>();
    /**
     * Mean of the samples since the last call, truncated and returned as text. For example, 10 and
     * 15 give "12", and no samples give "0". The samples are cleared but the peak is not.
     */
    public static String getRenderTime() {
        float mtime = 0;
        synchronized (mRenderTime) {
            if (mRenderTime == null || mRenderTime.size() == 0) {

            } else {
                int size = mRenderTime.size();
                float subTime = 0;
                for (int i = 0; i < size; i++) {
                    long renderTime = mRenderTime.get(i);
                    subTime += renderTime;
                }
                mtime = subTime / size;
            }
            mRenderTime.clear();
        }
        return (long)mtime + "";
    }

    /**
     * Also raises the peak that getMaxRenderTime reports.
     */
    public static void putRenderTime(long renderTime) {
        synchronized (mRenderTime) {
            if (renderTime > mMaxRenderTime) {
                mMaxRenderTime = renderTime;
            }
            mRenderTime.add(renderTime);
        }
    }

    /**
     * Returns the peak since the last read and resets it to 0, so each read covers one reporting
     * period.
     */
    public static String getMaxRenderTime() {
        synchronized (mRenderTime) {
            String maxRenderTime = mMaxRenderTime + "";
            mMaxRenderTime = 0;
            return maxRenderTime;
        }
    }

    // --------------render-------end---------

    // --------------Decode-------start----------
    private static long mMaxDecodeTime = 0;
    private static ArrayList<Long> mDecodeTime = new ArrayList<Long>();
    /**
     * Same average-and-clear as getRenderTime, for decode samples.
     */
    public static String getDecodeTime() {
        float mtime = 0;
        synchronized (mDecodeTime) {
            if (mDecodeTime == null || mDecodeTime.size() == 0) {

            } else {
                int size = mDecodeTime.size();
                float subTime = 0;
                for (int i = 0; i < size; i++) {
                    long decodeTime = mDecodeTime.get(i);
                    subTime += decodeTime;
                }
                mtime = subTime / size;
            }
            mDecodeTime.clear();
        }
        return (long)mtime + "";
    }

    public static void putDecodeTime(long decodeTime) {
        synchronized (mDecodeTime) {
            if (decodeTime > mMaxDecodeTime) {
                mMaxDecodeTime = decodeTime;
            }
            mDecodeTime.add(decodeTime);
        }
    }

    public static String getMaxDecodeTime() {
        synchronized (mDecodeTime) {
            String maxDecodeTime = mMaxDecodeTime + "";
            mMaxDecodeTime = 0;
            return maxDecodeTime;
        }
    }
    // --------------Decode-------end---------

    // --------------VideoLibMgrRender-------start---------
    private static long mVideoLibMgrMaxRenderTime = 0;
    private static ArrayList<Long> mVideoLibMgrRenderTime = new ArrayList<Long>();
    /**
     * Same average-and-clear pattern, for the VideoLibMgr render samples.
     */
    public static String getVideoLibMgrRenderTime() {
        float mtime = 0;
        synchronized (mVideoLibMgrRenderTime) {
            if (mVideoLibMgrRenderTime == null || mVideoLibMgrRenderTime.size() == 0) {

            } else {
                int size = mVideoLibMgrRenderTime.size();
                float subTime = 0;
                for (int i = 0; i < size; i++) {
                    long renderTime = mVideoLibMgrRenderTime.get(i);
                    subTime += renderTime;
                }
                mtime = subTime / size;
            }
            mVideoLibMgrRenderTime.clear();
        }
        return (long)mtime + "";
    }

    public static void putVideoLibMgrRenderTime(long renderTime) {
        synchronized (mVideoLibMgrRenderTime) {
            if (renderTime > mVideoLibMgrMaxRenderTime) {
                mVideoLibMgrMaxRenderTime = renderTime;
            }
            mVideoLibMgrRenderTime.add(renderTime);
        }
    }

    public static String getMaxVideoLibMgrRenderTime() {
        synchronized (mVideoLibMgrRenderTime) {
            String maxRenderTime = mVideoLibMgrMaxRenderTime + "";
            mVideoLibMgrMaxRenderTime = 0;
            return maxRenderTime;
        }
    }
    // --------------VideoLibMgrRender-------end---------

    public static void clearPtsTimes(long streamId)
    {
        // Removes only this stream's list but resets the shared timing, so the next call for any
        // stream starts over.
        synchronized (mFluency) {
            mFluency.remove(Long.valueOf(streamId));
            mTempPtsStatTime = 0;
            mTempPtsTime = 0;
        }
    }

    /**
     * Joins the entries in ascending key order, each prefixed with "&". For example, {b=2, a=1}
     * gives "&a=1&b=2". An empty map gives an empty string, and a null value prints as "null".
     */
    public static String getParamsOrderByKey(Map<String,Object> paramValues) {
        String params = "";
        List<String> paramNames = new ArrayList<String>(paramValues.size());
        paramNames.addAll(paramValues.keySet());
        Collections.sort(paramNames);
        for(String paramName : paramNames) {
            params += "&" + paramName + "=" + paramValues.get(paramName);
        }
        return  params;
    }

    public static String toURLEncoded(String text) {
        if ((text == null) || (text.equals(""))) {
            return "";
        }
        try {
            // The text goes through the platform default charset and is read back as UTF-8 before
            // percent-encoding. URLEncoder turns a space into "+" and ":" into "%3A", so "a b:c"
            // becomes "a+b%3Ac".
            String str = new String(text.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception e) {
            YMFLog.error(null, "[Stat    ]","toURLEncode exception:" + e.toString());
            return "";
        }
    }

    public static String getAndroidInfo(){
        return Build.VERSION.RELEASE;
    }

    public static String getCurrentTime() {
        Date currentTime = new Date();
        // A fresh formatter each call, in the default time zone, so no formatter instance is
        // shared between threads. The result is URL-encoded: the space becomes "+" and each colon
        // "%3A".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);// 将日期对象转成字符串
        dateString = toURLEncoded(dateString);
        return dateString;
    }


}
