package com.yy.videoplayer.stat;

import java.util.Map;

/**
 * Implemented by the host, which uploads the rows.
 */
public interface PlayerDataStatCallback {
    void onPushExceptionForHiido(long streamId, String tableName, Map<String, Object> row);
}
