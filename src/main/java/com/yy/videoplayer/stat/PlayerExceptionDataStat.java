/*
 * Collects video exception reports into one shared key/value row and hands that row to a
 * registered callback under a fixed table name. A lazily created singleton seeds the row with
 * device fields at construction. Synchronized setters add the latest decoder PTS, DTS, resolution
 * and decoder ID, and each push adds stream, module, time and exception fields before calling the
 * callback. The row is never cleared, so every key written by earlier setters or pushes is sent
 * again with later pushes until it is overwritten. Without a callback set, pushes only log.
 */
package com.yy.videoplayer.stat;

import android.os.Build;
import android.support.annotation.NonNull;

import com.yy.videoplayer.utils.InfoUtil;
import com.yy.videoplayer.utils.YMFLog;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class PlayerExceptionDataStat {
    private static final String TAG = "PlayerExceptionDataStat";
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile PlayerExceptionDataStat mInstance;

    /**
     * The one report row shared by all pushes. Insertion order is kept, so the initInfo fields
     * come first in what the callback and the log see.
     */
    private static LinkedHashMap<String, Object> mPlayerExceptionHashMap = new LinkedHashMap<String, Object>();
    /**
     * Maps stream ID to decoder ID. It is filled by putVideoDecodeIdToStat and read by the first
     * push method, and its values are boxed Integers.
     */
    private static HashMap<Long, Object> mDecodeIdHashMap = new HashMap<Long, Object>();
    private static PlayerDataStatCallback mPlayerDataStatCallback;
    /**
     * Last accepted report time in milliseconds per stream/exception key, used to drop repeats
     * within UPLOAD_TIME; entries are never removed.
     */
    private HashMap<String, Long> mLastReportTime = new HashMap<String, Long>();
    private static final String TABLE_NAME = "mobilevideoexceptionstatist";
    public static final String DECODE = "1";
    public static final String REDERN = "2";
    private static final String AUDIENCE = "1";
    private static final int OS = 1;
    private static final int UPLOAD_TIME = 5 * 1000;

    private String mStringId;

    public static PlayerExceptionDataStat getInstance() {
        if (mInstance == null) {
            synchronized (PlayerExceptionDataStat.class) {
                if (mInstance == null) {
                    mInstance = new PlayerExceptionDataStat();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way in; initInfo runs once here and seeds the static
     * row.
     */
    private PlayerExceptionDataStat() {
        initInfo();
    }

    public PlayerDataStatCallback getPlayerDataStatCallback() {
        return mPlayerDataStatCallback;
    }

    public void setPlayerDataStatCallback(PlayerDataStatCallback playerDataStatCallback) {
        mPlayerDataStatCallback = playerDataStatCallback;
    }

    public String getStringId() {
        return mStringId;
    }

    public void setStringId(String stringId)
    {
        this.mStringId = stringId;
    }

    /**
     * Later calls to the first push method for this stream copy the stored ID into
     * VIDEO_DECODE_ID. A new call for the same stream replaces the old ID.
     */
    public synchronized void putVideoDecodeIdToStat(long streamId, int VideoDecodeId) {
        YMFLog.info(this,"[Stat    ]","putAudiencePowerInfo putVideoDecodeIdToStat:" + this);
        mDecodeIdHashMap.put(streamId,VideoDecodeId);
    }

    @NonNull
    public synchronized void pushPlayerExceptionDataStat(long streamID, HashMap<String, Object> hashMap) {
        if (mPlayerDataStatCallback != null) {

            // Null when no ID was registered for this stream; the null is stored anyway and
            // replaces any ID set by setDecoderID.
            Object VideoDecodeId = mDecodeIdHashMap.get(streamID);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.APP_VERSION, InfoUtil.getVersionName());
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.STREAM_ID, streamID);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.MODULE_TYPE, DECODE);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.UPLOAD_TIME,VideoDataStatHelper.getCurrentTime());
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.VIDEO_DECODE_ID,VideoDecodeId);
            mPlayerExceptionHashMap.putAll(hashMap);
            mPlayerDataStatCallback.onPushExceptionForHiido(streamID, TABLE_NAME, mPlayerExceptionHashMap);
            YMFLog.error(this, "[Stat    ]", "exception data:" + mPlayerExceptionHashMap.toString());
        } else {
            YMFLog.error(this, "[Stat    ]", "PlayerDataStatCallback is null");
        }
    }

    /**
     * The window is measured from the last accepted report, not the last attempt. For example, a
     * report at 0 ms is sent, a repeat at 3000 ms is dropped without updating the time, and one at
     * 5000 ms is sent. The exception ID and reason stay in the shared row afterwards.
     */
    @NonNull
    public synchronized void pushPlayerExceptionDataStat(long streamID, String moduleType, String exceptionID, String exceptionReasion) {
        // 5秒内报重，屏蔽掉。
        if (mLastReportTime != null) {
            // The key joins the two with "_", e.g. streamID 12 and exceptionID "3" give "12_3".
            Long lastReportTime = mLastReportTime.get(streamID + "_" + exceptionID);
            if (lastReportTime != null) {
                long elapsed = System.currentTimeMillis() - lastReportTime;
                if (elapsed < UPLOAD_TIME) {
                    return;
                }
            }
        }
        // Stored before the callback check, so a report made while no callback is set still starts
        // the repeat window.
        mLastReportTime.put(streamID + "_" + exceptionID,System.currentTimeMillis());

        if (mPlayerDataStatCallback != null) {

           HashMap<String,Object> decodeExceptionInfo = new  HashMap<String, Object>();
            decodeExceptionInfo.put(PlayerExceptionInfoKey.EXCEPTION_ID, exceptionID);
            // A null or empty reason becomes an empty string.
            decodeExceptionInfo.put(PlayerExceptionInfoKey.EXCEPTION_REASON, VideoDataStatHelper.toURLEncoded(exceptionReasion));

            // Unlike the other push, this one does not refresh APP_VERSION or VIDEO_DECODE_ID, so
            // whatever an earlier push or setter left is sent.
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.STREAM_ID, streamID);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.MODULE_TYPE, moduleType);
            mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.UPLOAD_TIME,VideoDataStatHelper.getCurrentTime());
            mPlayerExceptionHashMap.putAll(decodeExceptionInfo);
            mPlayerDataStatCallback.onPushExceptionForHiido(streamID, TABLE_NAME, mPlayerExceptionHashMap);
            YMFLog.error(this, "[Stat    ]", "exception data:" + mPlayerExceptionHashMap.toString());
        } else {
            YMFLog.error(this, "[Stat    ]", "PlayerDataStatCallback is null");
        }
    }

    /**
     * Setters write straight into the shared row, under the pushes' lock, so the value rides along
     * with every later push until replaced.
     */
    public synchronized void setDecoderID(String decoderID) {
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.VIDEO_DECODE_ID, decoderID);
    }

    /**
     * Written once per process: the system version and model are URL-encoded, while the player
     * type and OS are fixed codes.
     */
    private void initInfo() {
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.SYSTEM_INFO, VideoDataStatHelper.toURLEncoded(VideoDataStatHelper.getAndroidInfo()));
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.VIDEO_TYPE, AUDIENCE);
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.OS, OS);
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.MODEL, VideoDataStatHelper.toURLEncoded(Build.MODEL));
    }

    public synchronized void setDecoderPTS(String pts) {
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.LastOutputPts, pts);
    }

    public synchronized void setDecoderInputPTS(String pts) {
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.LastInputPts, pts);
    }

    public synchronized void setDecoderDTS(String dts) {
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.DTS, dts);
    }

    public synchronized void setDecoderResolution(long resolution) {
        // Stored as decimal text, like the other decoder fields.
        mPlayerExceptionHashMap.put(PlayerExceptionInfoKey.RESOLUTION, resolution + "");
    }

    /**
     * Short column keys of the report row, with each one's meaning in its trailing comment.
     * DECODER_STATE is not written by this class.
     */
    public interface PlayerExceptionInfoKey {
        String DECODER_STATE = "dr0";       // 解码异常
        String SYSTEM_INFO = "dr1";         // 系统版本
        String VIDEO_TYPE = "dr2";          // 播放器类型
        String MODULE_TYPE = "dr3";         // 模块类型
        String VIDEO_DECODE_ID = "dr4";     // 解码器描述
        String EXCEPTION_ID = "dr5";        // 异常ID
        String EXCEPTION_REASON = "dr6";    // 异常原因
        String STREAM_ID = "dr7";           // 流ID
        String MODEL = "dr8";               // Model
        String LastOutputPts = "dr9";       // 最后渲染的pts ms
        String DTS = "dr10";                // DTS
        String UPLOAD_TIME = "dr11";        // 报错时间
        String RESOLUTION = "dr12";         // 分辨率
        String OS = "dr13";                  // Android
        String APP_VERSION = "dr14";        // App版本名
        String LastInputPts = "dr15";        // 最后输入的pts ms
    }

    /**
     * Values for the exceptionID argument of the four-argument push; the render IDs below are in
     * the 100s, apart from these.
     */
    public interface DecodeExceptionID {
        String DECODER_BLOCK = "0";
        String DECODER_EXCEPTION = "1";
        String RESET_EXCEPTION = "2";
        String DECODE_HARD_CHANGE_SOFT = "3";
        String DECODE_INIT_CODEC_ERROR = "4";
        String DECODE_DEQUEUE_BUFFER_ERROR = "5";
    }

    public interface RenderExceptionID {
        String INIT_ERROR = "101";
        String RENDER_ERROR = "102";
        String DEINIT_ERROR = "103";
    }
}
