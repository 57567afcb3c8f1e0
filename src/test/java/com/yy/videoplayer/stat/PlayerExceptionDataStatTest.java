package com.yy.videoplayer.stat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerExceptionDataStatTest {

    @Test
    public void pushReachesTheHostOnceWithinFiveSeconds() {
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        final List<String> tables = new ArrayList<String>();
        PlayerExceptionDataStat stat = PlayerExceptionDataStat.getInstance();
        stat.setPlayerDataStatCallback(new PlayerDataStatCallback() {
            @Override
            public void onPushExceptionForHiido(long streamId, String tableName, Map<String, Object> row) {
                tables.add(tableName);
                rows.add(new HashMap<String, Object>(row));
            }
        });

        stat.pushPlayerExceptionDataStat(4321L, PlayerExceptionDataStat.REDERN,
                PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR, "draw failed: gl");
        stat.pushPlayerExceptionDataStat(4321L, PlayerExceptionDataStat.REDERN,
                PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR, "draw failed again");

        assertEquals(1, rows.size());
        assertEquals("mobilevideoexceptionstatist", tables.get(0));
        Map<String, Object> row = rows.get(0);
        assertEquals(4321L, row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.STREAM_ID));
        assertEquals("2", row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.MODULE_TYPE));
        assertEquals("102", row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.EXCEPTION_ID));
        assertEquals("draw+failed%3A+gl", row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.EXCEPTION_REASON));
        assertEquals(1, row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.OS));

        // Another exception of the same stream is not a repeat.
        stat.pushPlayerExceptionDataStat(4321L, PlayerExceptionDataStat.REDERN,
                PlayerExceptionDataStat.RenderExceptionID.DEINIT_ERROR, "");
        assertEquals(2, rows.size());
        stat.setPlayerDataStatCallback(null);
    }
}
