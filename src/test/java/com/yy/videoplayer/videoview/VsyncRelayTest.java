/*
 * Tests that the VsyncRelay singleton calls a registered notifier with vsync times on its own
 * named thread, and stops once the notifier is unregistered.
 */
package com.yy.videoplayer.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VsyncRelayTest {

    @Test
    public void registeredNotifierHearsVsyncOnTheRelayThreadUntilUnregistered() throws Exception {
        // Three callbacks must arrive within 5 s. The count keeps going after the latch reaches
        // zero so later calls can be checked.
        final CountDownLatch heard = new CountDownLatch(3);
        final AtomicInteger count = new AtomicInteger();
        // A one-element array lets the anonymous notifier store the calling thread's name.
        final String[] thread = new String[1];
        VsyncRelay.VsyncNotifier notifier = new VsyncRelay.VsyncNotifier() {
            @Override
            public void OnVsyncArrived(long frameTimeNanos) {
                thread[0] = Thread.currentThread().getName();
                count.incrementAndGet();
                heard.countDown();
            }
        };
        VsyncRelay relay = VsyncRelay.getInstance();
        relay.RegisterVsyncNotifier(notifier);
        assertTrue(heard.await(5, TimeUnit.SECONDS));
        assertEquals("YY_yylivesdk_VsyncRelay_Thread", thread[0]);

        relay.UnRegisterVsyncNotifier(notifier);
        // The first 300 ms sleep lets any callback already running finish before the count is
        // taken. The second sleep then shows no more arrive.
        Thread.sleep(300);
        int after = count.get();
        Thread.sleep(300);
        assertEquals(after, count.get());
    }
}
