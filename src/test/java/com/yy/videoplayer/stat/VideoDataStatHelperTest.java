/*
 * Tests the static statistics of VideoDataStatHelper. Fluency is read from frame-gap lists written
 * straight into its private static mFluency map, and comes out as the deviation of the gaps over
 * their mean in percent. Render and decode times give an average and a maximum, each reset when
 * read. Parameters are joined in key order, and strings are URL-encoded.
 */
package com.yy.videoplayer.stat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoDataStatHelperTest {

    @SuppressWarnings("unchecked")
    private static void putGaps(long streamId, Long... gaps) throws Exception {
        // putGaps replaces a stream's whole gap list through reflection, so each case starts from
        // exactly the given gaps.
        Field field = VideoDataStatHelper.class.getDeclaredField("mFluency");
        field.setAccessible(true);
        ((Map<Long, Object>) field.get(null)).put(streamId, new ArrayList<Long>(Arrays.asList(gaps)));
    }

    /**
     * Builds zeros copies of 0 followed by one last value; zerosThen(200, 1000L) gives 201
     * entries.
     */
    private static Long[] zerosThen(int zeros, long last) {
        Long[] gaps = new Long[zeros + 1];
        Arrays.fill(gaps, 0L);
        gaps[zeros] = last;
        return gaps;
    }

    @Test
    public void jitterIsDeviationOverMeanInPercent() throws Exception {
        // Gaps 30 and 50 have a mean of 40 and a deviation of 10, so 10 / 40 gives 25 percent.
        putGaps(1L, 30L, 50L);
        assertEquals(25, VideoDataStatHelper.getFluency(1L));
        putGaps(1L, 40L, 40L, 40L);
        assertEquals(0, VideoDataStatHelper.getFluency(1L));
        // All-zero gaps give 0 rather than failing on a zero mean.
        putGaps(1L, 0L, 0L);
        assertEquals(0, VideoDataStatHelper.getFluency(1L));
        putGaps(1L, zerosThen(200, 1000L));
        // 200 zeros and one 1000 have a mean near 4.98 and a deviation near 70, about 1400
        // percent, yet the result is 1000.
        assertEquals(1000, VideoDataStatHelper.getFluency(1L));
        putGaps(1L, 40L);
        // A single gap is not enough for a value and gives -1, as does clearing the stream's
        // statistics.
        assertEquals(-1, VideoDataStatHelper.getFluency(1L));
        VideoPlayerDataStat.getInstance().clearVideoRenderPtsStatistics(1L);
        assertEquals(-1, VideoDataStatHelper.getFluency(1L));
    }

    @Test
    public void averagesAndMaximaClearWhenRead() {
        VideoDataStatHelper.putRenderTime(10);
        VideoDataStatHelper.putRenderTime(11);
        VideoDataStatHelper.putRenderTime(13);
        // The mean of 10, 11 and 13 is 34 / 3, truncated to "11". Reading it resets the average to
        // "0", but the maximum of 13 survives that read.
        assertEquals("11", VideoDataStatHelper.getRenderTime());
        assertEquals("0", VideoDataStatHelper.getRenderTime());
        assertEquals("13", VideoDataStatHelper.getMaxRenderTime());
        assertEquals("0", VideoDataStatHelper.getMaxRenderTime());

        VideoDataStatHelper.putDecodeTime(4);
        VideoDataStatHelper.putDecodeTime(7);
        // The mean of 4 and 7 is 5.5, which comes out as "5". Reading the maximum does not bring
        // back the average already cleared.
        assertEquals("5", VideoDataStatHelper.getDecodeTime());
        assertEquals("7", VideoDataStatHelper.getMaxDecodeTime());
        assertEquals("0", VideoDataStatHelper.getDecodeTime());
    }

    @Test
    public void paramsAreOrderedByKeyAndReasonsUrlEncoded() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("b", 2);
        params.put("a", "x y");
        // Pairs come out sorted by key, each prefixed with &, whatever the map's insertion order.
        // Values are not encoded here, and an empty map gives "".
        assertEquals("&a=x y&b=2", VideoDataStatHelper.getParamsOrderByKey(params));
        assertEquals("", VideoDataStatHelper.getParamsOrderByKey(new LinkedHashMap<String, Object>()));

        assertEquals("2026-12-16+17%3A15%3A00", VideoDataStatHelper.toURLEncoded("2026-12-16 17:15:00"));
        // A non-ASCII string comes out as its UTF-8 bytes in %XX form; null and "" both give "".
        assertEquals("%E8%A7%A3%E7%A0%81", VideoDataStatHelper.toURLEncoded("解码"));
        assertEquals("", VideoDataStatHelper.toURLEncoded(null));
        assertEquals("", VideoDataStatHelper.toURLEncoded(""));
    }
}
