/*
 * Tests the PlayerExceptionDataStat singleton, which hands exception rows to the host through
 * PlayerDataStatCallback along with a table name. The first test shows that a second push of the
 * same stream, module and exception id is dropped, even with a new reason. An exception with
 * another id goes through. The second test shows that a setter called from another thread blocks
 * while the callback is still reading a row. Both tests unset the callback at the end because the
 * instance is shared.
 */
package com.yy.videoplayer.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
                // The row is copied inside the callback, so what the test checks is the row as it
                // was when the host got it.
                rows.add(new HashMap<String, Object>(row));
            }
        });

        stat.pushPlayerExceptionDataStat(4321L, PlayerExceptionDataStat.REDERN,
                PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR, "draw failed: gl");
        stat.pushPlayerExceptionDataStat(4321L, PlayerExceptionDataStat.REDERN,
                PlayerExceptionDataStat.RenderExceptionID.RENDER_ERROR, "draw failed again");

        // Two pushes with the same stream, module and RENDER_ERROR id reach the callback only
        // once, though their reasons differ.
        assertEquals(1, rows.size());
        assertEquals("mobilevideoexceptionstatist", tables.get(0));
        Map<String, Object> row = rows.get(0);
        assertEquals(4321L, row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.STREAM_ID));
        assertEquals("2", row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.MODULE_TYPE));
        assertEquals("102", row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.EXCEPTION_ID));
        // The reason is URL-encoded: the space becomes + and the colon %3A.
        assertEquals("draw+failed%3A+gl", row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.EXCEPTION_REASON));
        // OS is compared with a boxed Integer 1, so the row holds a number here while the other
        // fields shown are strings.
        assertEquals(1, row.get(PlayerExceptionDataStat.PlayerExceptionInfoKey.OS));

        // Another exception of the same stream is not a repeat.
        stat.pushPlayerExceptionDataStat(4321L, PlayerExceptionDataStat.REDERN,
                PlayerExceptionDataStat.RenderExceptionID.DEINIT_ERROR, "");
        // DEINIT_ERROR is a new exception id for the stream, so it is delivered even with an empty
        // reason.
        assertEquals(2, rows.size());
        stat.setPlayerDataStatCallback(null);
    }

    @Test
    public void aSetterWaitsWhileTheHostReadsTheRow() throws Exception {
        final PlayerExceptionDataStat stat = PlayerExceptionDataStat.getInstance();
        // Records, at the end of each callback, whether that callback's row held the DTS key.
        final List<Boolean> dtsSeen = new ArrayList<Boolean>();
        final Thread decoder = new Thread(new Runnable() {
            @Override
            public void run() {
                stat.setDecoderDTS("99");
            }
        });
        stat.setPlayerDataStatCallback(new PlayerDataStatCallback() {
            @Override
            public void onPushExceptionForHiido(long streamId, String tableName, Map<String, Object> row) {
                // On the second push the callback only records whether DTS is now present.
                if (!dtsSeen.isEmpty()) {
                    dtsSeen.add(row.containsKey(PlayerExceptionDataStat.PlayerExceptionInfoKey.DTS));
                    return;
                }
                // A decoder thread sets a field while the host still reads the row.
                decoder.start();
                try {
                    // The join times out after 300 ms if setDecoderDTS is still blocked. The first
                    // row then still lacks DTS, which the first assertion checks.
                    decoder.join(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                dtsSeen.add(row.containsKey(PlayerExceptionDataStat.PlayerExceptionInfoKey.DTS));
            }
        });

        stat.pushPlayerExceptionDataStat(7L, new HashMap<String, Object>());
        // Waits for the setter to finish after the first callback returns, so the second push sees
        // the DTS it set.
        decoder.join();
        stat.pushPlayerExceptionDataStat(7L, new HashMap<String, Object>());

        assertFalse(dtsSeen.get(0));
        assertEquals(true, dtsSeen.get(1));
        stat.setPlayerDataStatCallback(null);
    }
}
